"""Stands in for the agenda's servers: the update service (http://update.agenda.example/iphone/update.php,
http://agenda.example/iphone/update.php), the photo host (http://agenda.example/photos/...) and the
crash report receiver (http://exceptions.example/exception.do). Every host of stubs/hosts maps to
127.0.0.1, so one server answers them all, whatever the Host header.

Usage: python3 stubs/server.py [port [reports_file]]   (port 80 by default, as the app's URLs have none)

GET  /iphone/update.php?lastsyncdate=S&download=0  204 when S (epoch seconds) is not older than the
     data time (the later of the server start and the start of the current Paris day), else 200.
GET  /iphone/update.php                             200, a zip whose one entry agenda.sqlite is built
     now from src/main/assets/agenda.sql and stubs/server_extra.sql.
GET  /photos/NAME                                   the file stubs/photos/NAME.
POST /exception.do                                  records the form fields (to reports_file, by
     default target/exception-reports.txt, and in memory).
GET  /reports                                       the recorded reports as text.
"""
import datetime
import io
import os
import sys
import tempfile
import time
import zipfile
import zoneinfo
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from build_db import ROOT, build

STUBS = os.path.join(ROOT, 'stubs')
EXTRA = os.path.join(STUBS, 'server_extra.sql')
PHOTOS = os.path.join(STUBS, 'photos')
PARIS = zoneinfo.ZoneInfo('Europe/Paris')
STARTED = int(time.time())
REPORTS = []
REPORTS_FILE = os.path.join(ROOT, 'target', 'exception-reports.txt')


def data_time():
    midnight = datetime.datetime.now(PARIS).replace(hour=0, minute=0, second=0, microsecond=0)
    return max(STARTED, int(midnight.timestamp()))


def database_zip():
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'agenda.sqlite')
        build(path, [EXTRA])
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
            z.write(path, 'agenda.sqlite')
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8'):
        self.send_response(code)
        if code != 204:
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if code != 204:
            self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == '/iphone/update.php':
            if query.get('download') == ['0']:
                since = query.get('lastsyncdate', ['0'])[0]
                since = int(since) if since.isdigit() else 0
                self.send(204 if since >= data_time() else 200)
            else:
                self.send(200, database_zip(), 'application/zip')
        elif url.path.startswith('/photos/') and os.path.isfile(os.path.join(PHOTOS, os.path.basename(url.path))):
            with open(os.path.join(PHOTOS, os.path.basename(url.path)), 'rb') as f:
                self.send(200, f.read(), 'image/png')
        elif url.path == '/reports':
            self.send(200, '\n'.join(REPORTS).encode('utf-8'))
        else:
            self.send(404, b'Not found')

    def do_POST(self):
        if urlsplit(self.path).path != '/exception.do':
            self.send(404, b'Not found')
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        fields = parse_qs(body, keep_blank_values=True)
        report = '--- ' + time.strftime('%Y-%m-%d %H:%M:%S') + '\n' + ''.join(
            key + ': ' + value + '\n' for key, values in fields.items() for value in values)
        REPORTS.append(report)
        os.makedirs(os.path.dirname(REPORTS_FILE), exist_ok=True)
        with open(REPORTS_FILE, 'a', encoding='utf-8') as f:
            f.write(report + '\n')
        self.send(200, b'OK')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    if len(sys.argv) > 2:
        REPORTS_FILE = os.path.abspath(sys.argv[2])
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
