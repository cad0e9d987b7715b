#!/usr/bin/env python3
"""A plain stand-in for the MCS1 motor control unit (a device), speaking the app's protocol over a
pseudo-terminal. Not a motor simulation: it keeps a table of values, stores the plain keys it is
sent, answers "get" requests from that table (with the request's "id"), takes a firmware upload
(bin_addr, bin_write, bin_verify, bin_flash) and reports firmwareChecksum as the CRC-32 of the
firmware it holds.

Usage: python3 stubs/mcs1.py --link PATH --firmware FILE
PATH becomes a symbolic link to the pseudo-terminal's slave; "ready" is printed once it is there.
Every message is JSON followed by its CRC-32 as 8 hex digits and a newline; empty lines are ignored.
stdout: "rx <JSON>" for every valid message received.
stdin: one JSON object a line, merged into the table ("bin_verify": false or "bin_flash": false
make those answers false); the stand-in exits when stdin closes, or on SIGTERM.
"""
import argparse
import base64
import json
import os
import pty
import select
import signal
import sys
import time
import tty
import zlib

FIRMWARE_KEYS = ("bin_addr", "bin_write", "bin_verify", "bin_flash")

table = {
    # the status poll (id 2) and the limits (id 1)
    "isSleeping": 0,
    "driveMode": 0,
    "motorCurrent": 0,
    "continuousCurrent": 0,
    "peakCurrent": 0,
    "pressure": 0,
    "busVoltage": 24.0,
    "motorSpeed": 0,
    "continuousCurrentLimit": 2000,
    "peakCurrentLimit": 4000,
    # the rest of the Monitor's keys (id -100)
    "requestedSpeed": 10000,
    "gain": 1.0,
    "gainLimit": 1.0,
    "motorLedIntensity": 0.8,
    "statusLedIntensity": 0.5,
    "maxCurrent": 4000,
    "temperature": 25.0,
    "speedCV": 0,
    "directionCV": 0,
    "lightIntensityCV": 0,
    "muxCV": 0,
}


def frame(obj):
    body = json.dumps(obj, separators=(",", ":")).encode()
    return body + b"%08X\n" % zlib.crc32(body)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--link", required=True)
    parser.add_argument("--firmware", required=True)
    args = parser.parse_args()
    signal.signal(signal.SIGTERM, lambda signum, frm: sys.exit(0))

    with open(args.firmware, "rb") as f:
        firmware = f.read()
    image = None  # the image being uploaded
    next_addr = 0

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    print("ready", flush=True)

    link_buffer = b""
    stdin_buffer = b""
    last_write = time.monotonic()
    while True:
        readable, _, _ = select.select([master, 0], [], [], 0.1)
        if 0 in readable:
            data = os.read(0, 4096)
            if not data:
                return
            stdin_buffer += data
            *lines, stdin_buffer = stdin_buffer.split(b"\n")
            for line in lines:
                if line.strip():
                    table.update(json.loads(line))
        if master in readable:
            link_buffer += os.read(master, 4096)
            *lines, link_buffer = link_buffer.split(b"\n")
            for line in lines:
                if len(line) < 8:
                    continue
                body = line[:-8]
                try:
                    if int(line[-8:], 16) != zlib.crc32(body):
                        continue
                    message = json.loads(body)
                except ValueError:
                    continue
                if not isinstance(message, dict):
                    continue
                print("rx " + body.decode(), flush=True)

                if "bin_addr" in message:
                    if "bin_write" in message:
                        chunk = base64.b64decode(message["bin_write"])
                        addr = message["bin_addr"]
                        if image is None:
                            image = bytearray()
                        if len(image) < addr:
                            image.extend(bytes(addr - len(image)))
                        image[addr:addr + len(chunk)] = chunk
                        next_addr = addr + len(chunk)
                    else:
                        image = bytearray()
                        next_addr = message["bin_addr"]
                for key, value in message.items():
                    if key not in ("id", "get") and key not in FIRMWARE_KEYS:
                        table[key] = value

                if "get" in message:
                    reply = {}
                    if "id" in message:
                        reply["id"] = message["id"]
                    for key in message["get"]:
                        if key == "firmwareChecksum":
                            reply[key] = "%08X" % zlib.crc32(firmware)
                        elif key == "bin_addr":
                            reply[key] = next_addr
                        elif key == "bin_verify":
                            reply[key] = image is not None and table.get("bin_verify") is not False
                        elif key == "bin_flash":
                            reply[key] = image is not None and table.get("bin_flash") is not False
                            if reply[key]:
                                firmware = bytes(image)
                        elif key in table:
                            reply[key] = table[key]
                    os.write(master, frame(reply))
                    last_write = time.monotonic()
        # a bare newline now and then wakes a reader blocked on a quiet link
        if time.monotonic() - last_write >= 0.1:
            os.write(master, b"\n")
            last_write = time.monotonic()


if __name__ == "__main__":
    main()
