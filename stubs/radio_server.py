#!/usr/bin/env python3
# Stand-in for the radio server, which cannot be had here. On localhost:8765 it plays playlist.json
# in a loop from its start: GET /status tells what is on air; GET /stream sends an endless 16-bit
# PCM WAV of silence, three seconds at once and then a tenth of a second every tenth of a second,
# and counts as a listener while open; the playlist's thumbnails are served from this folder.
import json, os, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PLAYLIST = json.load(open(os.path.join(HERE, 'playlist.json')))
RATE = 8000
SECOND = bytes(RATE * 2)
STARTED = time.time()
listeners = 0
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        global listeners
        path = self.path.split('?')[0][1:]
        if path == 'status':
            elapsed, index = (time.time() - STARTED) % sum(t['duration'] for t in PLAYLIST), 0
            while elapsed >= PLAYLIST[index]['duration']:
                elapsed -= PLAYLIST[index]['duration']
                index += 1
            base = 'http://%s/' % self.headers['Host']
            playlist = [dict(t, thumbnail=t['thumbnail'] and base + t['thumbnail']) for t in PLAYLIST]
            self.answer('application/json', json.dumps(
                {'listeners': listeners, 'index': index, 'elapsed': elapsed, 'playlist': playlist}).encode())
        elif path == 'stream':
            # Sizes of 2^32-1 in the header: longer than any listener stays.
            self.answer('audio/wav', b'RIFF\xff\xff\xff\xffWAVEfmt ' + struct.pack(
                '<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) + b'data\xff\xff\xff\xff' + SECOND * 3)
            with lock:
                listeners += 1
            try:
                sent, start = 0, time.time()
                while True:
                    self.wfile.write(SECOND[:RATE // 5])
                    sent += 1
                    time.sleep(max(0, start + sent / 10 - time.time()))
            except OSError:
                with lock:
                    listeners -= 1
        elif path in [t['thumbnail'] for t in PLAYLIST]:
            self.answer('image/png', open(os.path.join(HERE, path), 'rb').read())
        else:
            self.send_error(404)

    def answer(self, kind, body):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(('localhost', 8765), Handler).serve_forever()
