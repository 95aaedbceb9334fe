#!/usr/bin/env python3
"""Stand-in for the app's back end, for runs on this machine; it is not the real server.

POST /api/events stores well-formed events by id and prints each new one as a JSON line.
POST /api/purchases would check the purchase with the store's billing service, which is not
rebuilt here: its stand-in finds no purchase paid, so every purchase is answered 422.
Usage: python3 stubs/backend.py [port]   (serves on 127.0.0.1, port 8080 by default)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAME = re.compile(r"[a-z0-9_]{1,100}")
events = {}


def valid(event):
    return (isinstance(event, dict) and isinstance(event.get("id"), str)
            and isinstance(event.get("name"), str) and NAME.fullmatch(event["name"]) is not None
            and type(event.get("occurred_at")) in (int, float)
            and isinstance(event.get("params"), dict))


def purchase_paid(purchase):
    # Stand-in for the store's billing service: no purchase is found paid.
    return False


class Handler(BaseHTTPRequestHandler):
    def answer(self, code):
        self.send_response(code)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not re.fullmatch(r"Bearer \S+", self.headers.get("Authorization", "")):
            return self.answer(401)
        try:
            data = json.loads(body)
        except ValueError:
            data = None
        if self.path not in ("/api/events", "/api/purchases"):
            return self.answer(404)
        if not isinstance(data, dict):
            return self.answer(400)
        if self.path == "/api/purchases":
            print("purchase (unpaid):", json.dumps(data), flush=True)
            return self.answer(200 if purchase_paid(data) else 422)
        batch = data.get("events")
        if not isinstance(batch, list) or not all(valid(event) for event in batch):
            return self.answer(422)
        for event in batch:
            if event["id"] not in events:
                events[event["id"]] = event
                print(json.dumps(event), flush=True)
        self.answer(200)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
