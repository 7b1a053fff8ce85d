"""Stand-in for the rates service, which can't be reached here: python3 stubs/tasas.py PORT FILE
serves FILE's JSON at http://localhost:PORT/tasas, reading FILE again on each request."""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Tasas(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(sys.argv[2], "rb") as f:
            cuerpo = f.read()
        self.send_response(200)
        self.end_headers()
        self.wfile.write(cuerpo)


HTTPServer(("localhost", int(sys.argv[1])), Tasas).serve_forever()
