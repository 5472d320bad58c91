#!/usr/bin/env python3
"""Stand-in for the licence server, which can't be had here: a small HTTP server that answers
every POST to .../verify-license with 403 and a reason, never a token, so activation stays refused.
Anything else is 404. Usage: python3 stubs/license_server.py [port] (default 8080, on 127.0.0.1)."""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        print("request", self.path, request.decode("utf-8", "replace"), flush=True)
        if self.path.rstrip("/").endswith("verify-license"):
            self.answer(403, b"license refused: this stand-in server grants no licence")
        else:
            self.answer(404, b"not found")

    def answer(self, code, body):
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
