#!/usr/bin/env python3
# Stand-in for a network dock (IntelliDoX): answers, on a loopback address, the HTTP requests the
# program's ngfm services send (login/logout, QueryDockInfo, getdata + html/filelist.txt, file
# downloads, config and firmware uploads, ResetLogs, ResetPwd, SetDateTime/SetSN, SetSettings).
# Python 3 standard library only.
#
# With --mdns it also answers, on multicast 224.0.0.251:5353, mDNS queries for _hds._tcp.local. (its
# serial number, IP, MAC, type, IP mode and firmware as TXT keys) and the program's Set Network datagram
# "SET_<MAC>_<IPNetworkSettings>..." (recorded, answered with "..._<SUCCESS>"). Multicast leaves the
# machine, so --mdns runs only where lo is the sole network interface (inside "ip netns exec").
#
# usage: dock.py ADDRESS FOLDER [--port 80] [--seconds N] [--mdns]
#   ADDRESS  a 127.x.x.x address (only loopback addresses are accepted)
#   FOLDER   the dock's folder:
#     dock.properties  optional key=value lines: Name, Serial_Number, MAC, Dock_Type (1..7),
#                      IP_mode (S or D), Firmware_Version, admin_password, passcode
#                      (login succeeds when pwd == admin_password + passcode; admin_password
#                      defaults to the password the program sends, DockAdmin1)
#     files/           the dock's files, listed in html/filelist.txt and served by path
#     uploads/         written: every uploaded file as received (a .cof also goes into files/)
#     cleared/         written: log files moved out of files/ by ResetLogs
#     record.log       written: one line per login, upload, password reset, time set, settings
import argparse
import datetime
import ipaddress
import os
import re
import shutil
import socket
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAX_BODY = 64 * 1024 * 1024
LOG_TYPES = ("tsr", "xdal", "dal", "evl")


class Dock:
    def __init__(self, address, folder):
        self.address = address
        self.folder = os.path.abspath(folder)
        self.files = os.path.join(self.folder, "files")
        self.lock = threading.Lock()
        last = int(address.split(".")[-1])
        self.props = {"Name": "IntelliDoX", "Serial_Number": os.path.basename(self.folder),
                      "MAC": "0011AABB%04X" % last, "Dock_Type": "2", "IP_mode": "S",
                      "Firmware_Version": "FMSMCF_01_002", "admin_password": "DockAdmin1", "passcode": ""}
        path = os.path.join(self.folder, "dock.properties")
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                for line in f:
                    line = line.strip()
                    if line and not line.startswith("#") and "=" in line:
                        key, value = line.split("=", 1)
                        self.props[key.strip()] = value.strip()
        os.makedirs(self.files, exist_ok=True)

    def record(self, text):
        with self.lock, open(os.path.join(self.folder, "record.log"), "a", encoding="utf-8") as f:
            f.write("%s %s\n" % (datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), text))
        print("dock %s: %s" % (self.address, text), flush=True)

    def info(self):
        p = self.props
        return "<H1>%s;Serial_Number=%s;IP=%s;MAC=%s;Dock_Type=%s;IP_mode=%s;Firmware_Version=%s</H1>" % (
            p["Name"], p["Serial_Number"], self.address, p["MAC"], p["Dock_Type"], p["IP_mode"],
            p["Firmware_Version"])

    def file_list(self):
        lines = []
        for root, dirs, names in os.walk(self.files):
            dirs.sort()
            for name in sorted(names):
                full = os.path.join(root, name)
                rel = os.path.relpath(full, self.files).replace(os.sep, "/")
                if rel.startswith("html/"):
                    continue
                stamp = datetime.datetime.fromtimestamp(os.path.getmtime(full)).strftime("%Y%m%d%H%M%S")
                lines.append("%d:%s:%s" % (os.path.getsize(full), stamp, rel))
        return "\n".join(lines) + ("\n" if lines else "")

    def reset_logs(self):
        moved = 0
        target = os.path.join(self.folder, "cleared", time.strftime("%Y%m%d%H%M%S"))
        for root, dirs, names in os.walk(self.files):
            for name in names:
                if name.split(".", 1)[-1] in LOG_TYPES and "." in name:
                    full = os.path.join(root, name)
                    dest = os.path.join(target, os.path.relpath(full, self.files))
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    shutil.move(full, dest)
                    moved += 1
        return moved


MDNS_GROUP, MDNS_PORT, SERVICE = "224.0.0.251", 5353, "_hds._tcp.local"


def dns_name(name):
    return b"".join(bytes([len(label)]) + label.encode() for label in name.split(".")) + b"\0"


def dns_record(name, rtype, rclass, rdata):
    return dns_name(name) + struct.pack(">HHIH", rtype, rclass, 120, len(rdata)) + rdata


def read_name(data, pos):
    """Returns (name, position after it) of a DNS name at pos, following compression pointers."""
    labels, end = [], None
    while data[pos]:
        if data[pos] >= 0xC0:
            end = end or pos + 2
            pos = struct.unpack(">H", data[pos:pos + 2])[0] & 0x3FFF
            continue
        labels.append(data[pos + 1:pos + 1 + data[pos]].decode("latin-1"))
        pos += 1 + data[pos]
    return ".".join(labels), end or pos + 1


def mdns_answer(dock):
    """The PTR, SRV, TXT and A records that announce the dock."""
    p = dock.props
    instance = "%s-%s.%s" % (p["Name"], p["Serial_Number"], SERVICE)
    host = "dock-%s.local" % dock.address.replace(".", "-")
    keys = ("Serial_Number", "MAC", "Dock_Type", "IP_mode", "Firmware_Version")
    txt = b"".join(bytes([len(t)]) + t for t in [("%s=%s" % (k, p[k])).encode() for k in keys]
                   + [("IP=%s" % dock.address).encode()])
    records = [dns_record(SERVICE, 12, 1, dns_name(instance)),
               dns_record(instance, 33, 0x8001, struct.pack(">HHH", 0, 0, 80) + dns_name(host)),
               dns_record(instance, 16, 0x8001, txt),
               dns_record(host, 1, 0x8001, socket.inet_aton(dock.address))]
    return struct.pack(">HHHHHH", 0, 0x8400, 0, len(records), 0, 0) + b"".join(records), instance


def serve_multicast(dock):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", MDNS_PORT))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                    socket.inet_aton(MDNS_GROUP) + socket.inet_aton("127.0.0.1"))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(dock.address))
    answer, instance = mdns_answer(dock)
    while True:
        data, sender = sock.recvfrom(9000)
        if data.startswith(b"SET_"):
            mac, _, settings = data.decode("latin-1")[4:].partition("_")
            if settings.startswith("<IPNetworkSettings>") and \
                    mac.replace(":", "").upper() == dock.props["MAC"].replace(":", "").upper():
                dock.record("network settings %s from %s" % (settings, sender[0]))
                sock.sendto(("SET_%s_<SUCCESS>" % mac).encode(), (MDNS_GROUP, MDNS_PORT))
            continue
        if len(data) < 12 or data[2] & 0x80:  # a response, not a query
            continue
        pos, asked = 12, False
        for _ in range(struct.unpack(">H", data[4:6])[0]):
            try:
                name, pos = read_name(data, pos)
            except (IndexError, UnicodeDecodeError):
                break
            pos += 4
            asked = asked or name.lower().rstrip(".") in (SERVICE, instance.lower())
        if asked:
            sock.sendto(answer, (MDNS_GROUP, MDNS_PORT))


def parse_multipart(content_type, body):
    """Returns {name: (filename or None, bytes)} of a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return {}
    fields = {}
    for part in body.split(b"--" + m.group(1).encode("latin-1"))[1:]:
        if part.startswith(b"--"):
            break
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        if data.endswith(b"\r\n"):
            data = data[:-2]
        head = head.decode("latin-1")
        name = re.search(r'name="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        if name:
            fields[name.group(1)] = (filename.group(1) if filename else None, data)
    return fields


class Handler(BaseHTTPRequestHandler):
    dock = None
    timeout = 60

    def reply(self, code, body, ctype="text/html"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def page(self, text):
        self.reply(200, "<html><body>%s</body></html>" % text)

    def do_GET(self):
        dock = self.dock
        path = self.path.split("?", 1)[0].lstrip("/")
        if path == "html/filelist.txt":
            return self.reply(200, dock.file_list(), "text/plain")
        if path in ("", "index.htm", "index.html"):
            return self.page(dock.info())
        full = os.path.realpath(os.path.join(dock.files, path))
        if not full.startswith(os.path.realpath(dock.files) + os.sep) or not os.path.isfile(full):
            return self.reply(404, "not found")
        with open(full, "rb") as f:
            self.reply(200, f.read(), "application/octet-stream")

    def do_POST(self):
        dock = self.dock
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            return self.reply(413, "too large")
        fields = parse_multipart(self.headers.get("Content-Type"), self.rfile.read(length))
        text = {k: v[1].decode("utf-8", "replace") for k, v in fields.items() if v[0] is None}
        submit = text.get("Submit", "")
        if self.path.startswith("/html/dir.htm"):
            return self.page("file list ready")
        if "file" in fields and fields["file"][0] is not None:
            name = os.path.basename(fields["file"][0].replace("\\", "/")) or "upload.bin"
            data = fields["file"][1]
            os.makedirs(os.path.join(dock.folder, "uploads"), exist_ok=True)
            with open(os.path.join(dock.folder, "uploads", name), "wb") as f:
                f.write(data)
            if name.lower().endswith(".cof"):
                with open(os.path.join(dock.files, name), "wb") as f:
                    f.write(data)
            fw = re.search(r"FMS[A-Z]{2}F_\d+_\d+", name)
            if fw:
                dock.props["Firmware_Version"] = fw.group(0)
            dock.record("upload %s (%d bytes)" % (name, len(data)))
            return self.page("Upload successful")
        if submit == "login":
            if text.get("pwd", "") == dock.props["admin_password"] + dock.props["passcode"]:
                dock.record("login %s" % text.get("login", ""))
                return self.page("FM login successful")
            dock.record("login refused: wrong password")
            return self.page("Existing password incorrect")
        if submit == "logout":
            return self.page("Logged out")
        if submit == "QueryDockInfo":
            return self.page(dock.info())
        if submit == "ResetLogs":
            dock.record("logs reset (%d files moved to cleared/)" % dock.reset_logs())
            return self.page("Logs reset")
        if submit == "ResetPwd":
            dock.props["passcode"] = ""
            dock.record("password reset (passcode cleared)")
            return self.page("Password reset")
        if "SetDateTime" in text:
            if "SetSN" in text:
                dock.props["Serial_Number"] = text["SetSN"]
                dock.record("serial number set to %s" % text["SetSN"])
            dock.record("time set to %s" % text["SetDateTime"])
            return self.page("Date and time set")
        if submit == "SetSettings":
            dock.record("settings %s" % ";".join("%s=%s" % kv for kv in text.items() if kv[0] != "Submit"))
            return self.page("Settings saved")
        self.reply(400, "unknown request")

    def log_message(self, fmt, *args):
        print("dock %s: %s" % (self.dock.address, fmt % args), flush=True)


def main(argv):
    parser = argparse.ArgumentParser(description="network dock stand-in")
    parser.add_argument("address", help="a 127.x.x.x address")
    parser.add_argument("folder", help="the dock's folder")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--seconds", type=float, default=0, help="stop after this long (0: run until stopped)")
    parser.add_argument("--mdns", action="store_true", help="answer mDNS and Set Network (network namespace only)")
    a = parser.parse_args(argv)
    address, folder, port, seconds = a.address, a.folder, a.port, a.seconds
    ip = ipaddress.ip_address(address)
    if ip.version != 4 or not ip.is_loopback:
        sys.exit("only 127.x.x.x addresses are served")
    Handler.dock = Dock(address, folder)
    server = ThreadingHTTPServer((address, port), Handler)
    server.daemon_threads = True
    if a.mdns:
        if os.listdir("/sys/class/net") != ["lo"]:
            sys.exit("--mdns runs only inside a network namespace whose only interface is lo")
        threading.Thread(target=serve_multicast, args=(Handler.dock,), daemon=True).start()
    if seconds > 0:
        threading.Timer(seconds, server.shutdown).start()
    print("dock %s (%s) serving %s on port %d" % (address, Handler.dock.props["Serial_Number"],
                                                  Handler.dock.files, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main(sys.argv[1:])
