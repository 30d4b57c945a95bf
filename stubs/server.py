"""Stand-in for the device server that the app talks to, which can't be had here.

It serves the three methods the app posts to (GetDeviceList, GetDeviceDetail, UpdateDeviceKN) on
the port of urlPrefix in src/main/res/values/strings.xml, working on devices.json, which it loads
at start and keeps in memory: updates last until it stops. Run: python3 stubs/server.py
"""
import json
import os
import sys
import threading
import xml.etree.ElementTree as ET
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
STRINGS = os.path.join(HERE, "..", "src", "main", "res", "values", "strings.xml")
TIME_FORMAT = "%Y-%m-%d %H:%M:%S"
LIST_FIELDS = ("id", "name", "model", "icon", "modelName", "sendCommand", "status")
DETAIL_FIELDS = ("name", "sn", "hireExpireTime", "type", "phone", "userName", "cellPhone", "iccid",
                 "knAddress", "knEmail", "knKeModel", "knKeNumber", "knDatePurchased", "knUName",
                 "knUAddress", "knUPhone", "icon")
# UpdateDeviceKN's parameters and the device fields they set.
UPDATE_FIELDS = {"DeviceName": "name", "PhoneNumbe": "phone", "CarUserName": "userName",
                 "CellPhone": "cellPhone", "Icon": "icon", "KnAddress": "knAddress",
                 "KnEmail": "knEmail", "KnKeModel": "knKeModel", "KnKeNumber": "knKeNumber",
                 "KnDatePurchased": "knDatePurchased", "KnUName": "knUName",
                 "KnUAddress": "knUAddress", "KnUPhone": "knUPhone"}
UNKNOWN = {"state": 1}

with open(os.path.join(HERE, "devices.json"), encoding="utf-8") as f:
    DATA = json.load(f)
LOCK = threading.Lock()


def find_device(device_id):
    return next((d for d in DATA["devices"] if d["id"] == device_id), None)


def get_device_list(p):
    if p.get("ID") not in DATA["users"]:
        return UNKNOWN
    mine = [d for d in DATA["devices"] if d["user"] == p["ID"]]
    count = int(p.get("PageCount", 10))
    start = (int(p.get("PageNo", 1)) - 1) * count
    return {"state": 0, "arr": [{k: d[k] for k in LIST_FIELDS} for d in mine[start:start + count]]}


def get_device_detail(p):
    device = find_device(p.get("DeviceID"))
    if device is None:
        return UNKNOWN
    reply = {k: device[k] for k in DETAIL_FIELDS}
    # Stored in UTC; TimeZones is the phone's offset from UTC in minutes.
    local = datetime.strptime(device["hireExpireTime"], TIME_FORMAT) \
        + timedelta(minutes=int(p.get("TimeZones", 0)))
    reply["hireExpireTime"] = local.strftime(TIME_FORMAT)
    reply["state"] = 0
    return reply


def update_device(p):
    device = find_device(p.get("DeviceID"))
    if device is None:
        return UNKNOWN
    for param, field in UPDATE_FIELDS.items():
        if param in p:
            device[field] = p[param]
    return {"state": 2005}


METHODS = {"GetDeviceList": get_device_list, "GetDeviceDetail": get_device_detail,
           "UpdateDeviceKN": update_device}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        method = METHODS.get(self.path.strip("/"))
        if method is None:
            self.send_error(404)
            return
        try:
            params = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            self.send_error(400)
            return
        with LOCK:
            reply = json.dumps(method(params)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


def main():
    prefix = ET.parse(STRINGS).getroot().find("string[@name='urlPrefix']").text
    url = urlparse(prefix)
    server = ThreadingHTTPServer((url.hostname, url.port), Handler)
    print(f"serving {prefix} with {len(DATA['devices'])} devices", file=sys.stderr)
    server.serve_forever()


if __name__ == "__main__":
    main()
