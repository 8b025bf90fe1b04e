#!/usr/bin/env python3
"""Builds the demo vehicle's .dbd from its text list: python3 make_dbd.py DEMO_EN.txt DEMO/V1.00/DEMO_EN.DBD

Layout (what DbdDatUtil and the stand-in engine read): header 32 bytes ("DBD", file size LE32 at 11,
entry count at 15), then 64-byte entries (name length, name in 55 bytes, offset LE32, size LE32).
Entry data: BE16 n; n x (BE32 id, BE32 record offset from entry+2, BE16 record length); 256-byte
table; LE16 key length; key; records (zero-terminated). The table is the identity, the key empty."""
import struct, sys

tables = {}
for line in open(sys.argv[1], encoding="utf-8"):
    if line.startswith("#") or not line.strip():
        continue
    table, ident, text = line.rstrip("\n").split("\t")
    tables.setdefault(table, []).append((int(ident, 16), text.replace("|", "\0").encode("ascii") + b"\0"))

lang = sys.argv[2].rsplit("_", 1)[1].split(".")[0]
names = ["TEXT", "DSTREAM", "DSTREAMU", "TCODE", "TCODES"]
blobs = []
for name in names:
    recs = tables.get(name, [])
    index_len = 10 * len(recs)
    head = 2 + index_len + 256 + 2
    body, index, pos = b"", b"", head - 2
    for ident, data in recs:
        index += struct.pack(">IIH", ident, pos + len(body), len(data))
        body += data
    blobs.append(struct.pack(">H", len(recs)) + index + bytes(range(256)) + struct.pack("<H", 0) + body)

offset = 32 + 64 * len(names)
entries = b""
for name, blob in zip(names, blobs):
    full = ("%s_%s.DAT" % (name, lang)).encode("ascii")
    entries += bytes([len(full)]) + full.ljust(55, b"\0") + struct.pack("<II", offset, len(blob))
    offset += len(blob)
header = b"DBD" + bytes(8) + struct.pack("<I", offset) + bytes([len(names)]) + bytes(16)
open(sys.argv[2], "wb").write(header + entries + b"".join(blobs))
