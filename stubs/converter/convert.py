#!/usr/bin/env python3
# Stand-in for the outside log/config converter program that CvtProcRunner runs (application
# property python.convert.application). It takes its input only from the environment:
# FM2_TYPE, FM2_INP_FILE, FM2_INP_OFFSET, FM2_OUT_DIR, FM2_OUT_FILENAME, FM2_FLAGS.
# Log and event types: the rows after the input's first line (the line FileTyper reads) are copied
# to FM2_OUT_DIR/<FM2_OUT_FILENAME or the type's default name>, so the input's rows must already be
# in the .fm shape (comma-separated, no quoting) of the table the updater loads.
# Configuration types (FileConverter): the file is copied to the type's default name (see config_rows).
# Prints "number:N" and, last, "status:...". Writes nothing to stderr (CvtProcRunner treats any
# stderr output as an error).
import os
import sys
import zlib

DEFAULT_NAMES = {
    "R2F": "results.fm",
    "MCE2F": "MCev.fm", "MCIE2F": "MCev.fm", "MXE2F": "MXev.fm", "MXDE2F": "MXev.fm",
    "AXE2F": "AXev.fm", "AQE2F": "AQev.fm", "COE2F": "COev.fm", "CODE2F": "COev.fm",
    "BCDE2F": "BCev.fm", "BRE2F": "BRev.fm", "BRDE2F": "BRev.fm", "WRDE2F": "WRev.fm",
    "MCD2F": "MCd.fm", "MCID2F": "MCd.fm", "MCDD2F": "MCd.fm", "M5D2F": "M5d.fm",
    "MID2F": "MId.fm", "AXD2F": "AXd.fm", "AQD2F": "AQd.fm", "COD2F": "COd.fm",
    "CODD2F": "COd.fm", "MXD2F": "MXd.fm", "MXID2F": "MXd.fm", "MXDD2F": "MXd.fm",
    "BroncoD2F": "Broncod.fm",
}
CONFIG_NAMES = {
    "NV2AQCD": "AQcd.bwt", "NV2MXCD": "MXcd.bwt", "NV2MXCX": "MXcx.bwt", "NV2AQC": "AQc.bwt",
    "NV2MXC": "MXc.bwt", "NV2MCC": "MCc.bwt", "NV2M5C": "M5c.bwt", "NV2MIC": "MIc.bwt",
    "NV2AXC": "AXc.bwt", "AQCD2NV": "AQcd.nvp", "MXCD2NV": "MXcd.nvp", "MXCX2NV": "MXcx.nvp",
    "AQC2NV": "AQc.nvp", "MXC2NV": "MXc.nvp", "MCC2NV": "MCc.nvp", "M5C2NV": "M5c.nvp",
    "MIC2NV": "MIc.nvp", "AXC2NV": "AXc.nvp", "DB2DB": "FMdb.script",
}


# The six sections of a configuration (FDC) file, in file order, and their sizes (ConfigFileManager).
SECTIONS = ["MI", "AX", "M5", "MC", "MX", "AQ"]


def config_rows(cvt_type, data):
    """NV2<dev>C packs the name:value text with zlib so it fits the device's 512-byte section
    (1536 for AQ); <dev>C2NV reads its own section back out of a full 4096-byte file. Anything
    else (hand-made name:value files, the direct device types) is copied unchanged."""
    if cvt_type == "NV2MXCD":
        return data.ljust(1320, b"\n")  # the size ConfigFileManager accepts for an MX image
    dev = cvt_type[3:5] if cvt_type.startswith("NV2") else cvt_type[:2]
    if dev not in SECTIONS or cvt_type not in ("NV2%sC" % dev, "%sC2NV" % dev):
        return data
    if cvt_type.startswith("NV2"):
        return zlib.compress(data, 9)
    if len(data) == 4096:
        start = 512 * SECTIONS.index(dev)
        data = data[start:start + (1536 if dev == "AQ" else 512)]
    try:
        return zlib.decompressobj().decompress(data)
    except zlib.error:
        return data


def main():
    env = os.environ
    cvt_type = env.get("FM2_TYPE", "")
    inp = env.get("FM2_INP_FILE", "")
    out_dir = env.get("FM2_OUT_DIR", ".")
    if cvt_type in CONFIG_NAMES:
        out_name = CONFIG_NAMES[cvt_type]
    else:
        out_name = env.get("FM2_OUT_FILENAME") or DEFAULT_NAMES.get(cvt_type)
    if not out_name:
        print("status:unsupportedConversion")
        return
    try:
        with open(inp, "rb") as f:
            data = f.read()
    except OSError:
        print("status:noInputFile")
        return
    if cvt_type in CONFIG_NAMES:
        rows = config_rows(cvt_type, data)
        count = len(rows.splitlines())
    else:
        lines = data.splitlines(keepends=True)
        # dock downloads append several files into one: each file's first line is left out
        first = lines[0].strip() if lines else b""
        lines = [l if l.endswith(b"\n") else l + b"\n" for l in lines[1:] if l.strip() and l.strip() != first]
        rows = b"".join(lines)
        count = len(lines)
    try:
        with open(os.path.join(out_dir, out_name), "wb") as f:
            f.write(rows)
    except OSError as e:
        print("cannot write %s: %s" % (out_name, e))
        print("status:cvtRunError")
        return
    print("number:%d" % count)
    print("progress:10")
    print("status:good,position:0")


if __name__ == "__main__":
    main()
    sys.stdout.flush()
