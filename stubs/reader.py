#!/usr/bin/env python3
"""Stand-in for the ID-card reader module, a device on a serial port that these machines lack.

    python3 stubs/reader.py LINK [CARD]

Opens a pseudo-terminal, links LINK to it, and answers the module's frames there until it is
stopped; a stopped stand-in is a module without power. CARD is a file laid out as the module
returns a card: 256 bytes of text (UTF-16LE), 1024 of photo, then optionally 70 of new address.
Without CARD no card lies on the reader.
"""
import os
import signal
import struct
import sys
import tty

HEAD = b'\xaa\xaa\xaa\x96'
TEXT_LEN, PHOTO_LEN, ADDRESS_LEN = 256, 1024, 70
# The SAM number: two 16-bit heads, then three 32-bit numbers, little-endian.
SAM_NUMBER = struct.pack('<HHIII', 5, 1, 20251216, 12345, 1234567890)
OK, FOUND, NO_CARD, BAD_SUM, UNKNOWN = 0x90, 0x9F, 0x80, 0x10, 0x41


def xor(data):
    parity = 0
    for b in data:
        parity ^= b
    return parity


def chip(data):
    """The encryption chip: each byte of the reversed input, XOR 0xA5."""
    return bytes(b ^ 0xA5 for b in reversed(data[:8].ljust(8, b'\0')))


def answer(cmd, data, card):
    """Returns the status byte and data for one command."""
    if cmd in (0x11FF, 0xFF13):
        return OK, b''
    if cmd == 0x12FF:
        return OK, SAM_NUMBER
    if cmd == 0x1000:
        return OK, chip(data)
    if cmd in (0x2001, 0x2002, 0x3010, 0x3003) and card is None:
        return NO_CARD, b''
    if cmd == 0x2001:
        return FOUND, b'\0' * 4
    if cmd == 0x2002:
        return OK, b'\0' * 8
    if cmd == 0x3010:
        return OK, struct.pack('>HHH', TEXT_LEN, PHOTO_LEN, 0) + card[:TEXT_LEN + PHOTO_LEN]
    if cmd == 0x3003 and len(card) >= TEXT_LEN + PHOTO_LEN + ADDRESS_LEN:
        return OK, card[TEXT_LEN + PHOTO_LEN:TEXT_LEN + PHOTO_LEN + ADDRESS_LEN]
    return UNKNOWN, b''


def reply(kind, sw, data):
    body = struct.pack('>H', len(data) + 4) + bytes([0, 0, sw]) + data
    return HEAD + bytes([kind]) + body + bytes([xor(body)])


def serve(master, card):
    pending = b''
    while True:
        pending += os.read(master, 4096)
        start = pending.find(HEAD)
        if start < 0:
            pending = pending[-3:]
            continue
        pending = pending[start:]
        if len(pending) < 7:
            continue
        end = 7 + struct.unpack('>H', pending[5:7])[0]
        if len(pending) < end:
            continue
        frame, pending = pending[:end], pending[end:]
        cmd = struct.unpack('>H', frame[7:9])[0]
        if xor(frame[5:-1]) != frame[-1]:
            sw, data = BAD_SUM, b''
        else:
            sw, data = answer(cmd, frame[9:-1], card)
        os.write(master, reply(frame[4], sw, data))


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit('usage: reader.py LINK [CARD]')
    link = sys.argv[1]
    card = None
    if len(sys.argv) == 3:
        with open(sys.argv[2], 'rb') as f:
            card = f.read()
        if len(card) < TEXT_LEN + PHOTO_LEN:
            sys.exit('a card file holds at least %d bytes' % (TEXT_LEN + PHOTO_LEN))
    master, slave = os.openpty()
    tty.setraw(slave)  # the stand-in keeps its end open, so the port may close and reopen
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('reader on', link, '->', os.ttyname(slave), flush=True)
    try:
        serve(master, card)
    finally:
        os.remove(link)


if __name__ == '__main__':
    main()
