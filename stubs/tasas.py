#!/usr/bin/env python3
"""Stand-in for the rates service, which can't be reached here. Serves FILE's JSON at
http://localhost:PORT/tasas, reading FILE again on each request: python3 stubs/tasas.py PORT FILE"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Tasas(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/tasas":
            return self.send_error(404)
        with open(sys.argv[2], "rb") as f:
            cuerpo = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(cuerpo)


HTTPServer(("localhost", int(sys.argv[1])), Tasas).serve_forever()
