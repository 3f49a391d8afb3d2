#!/usr/bin/env python3
"""Stand-in for the deal server, which can't be had here: serves the two calls that
DealBackgroundJobService makes, from a JSON data file read afresh at each request.

    python3 stubs/deal_server.py PORT DATA.json

DATA.json holds {"broadcasts": [...], "deals": [...]}. It listens on 127.0.0.1 only and answers
GET /api/fcm/recent (broadcasts, highest id first) and GET /api/deals; anything else is a 404."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

PORT, DATA = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = urlparse(self.path).path
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        if path == "/api/fcm/recent":
            body = {"broadcasts": sorted(data.get("broadcasts", []), key=lambda b: b.get("id", 0), reverse=True)}
        elif path == "/api/deals":
            body = {"deals": data.get("deals", [])}
        else:
            self.send_error(404)
            return
        raw = json.dumps(body).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    print(f"deal server stand-in on http://127.0.0.1:{PORT}, data {DATA}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
