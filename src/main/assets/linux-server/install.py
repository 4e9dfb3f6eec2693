#!/usr/bin/env python3
# Stand-in for the server installer that the app uploads to a VPS (the maker's installer is not in
# this repo). It keeps the protocol ServerInstaller.kt speaks: `--check` prints one JSON line with
# "state" ("ready", "running" or "installed") and "os", or "error", and exits 20 while an apply
# runs; `--apply` installs. Installing here only records the state: the installed server is
# stubs/server, answering under the domain of install.json. VPS_ROOT is the folder that plays the
# VPS's "/" (stubs/vps).
import json, os, sys, time

root = os.environ.get("VPS_ROOT", "/")
state_file = os.path.join(root, "var/lib/youtubeblack-installer/state.json")
here = os.path.dirname(os.path.abspath(__file__))


def read_state():
    try:
        with open(state_file) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def write_state(value):
    os.makedirs(os.path.dirname(state_file), exist_ok=True)
    with open(state_file, "w") as f:
        json.dump(value, f)


def os_name():
    with open(os.path.join(root, "etc/os-release")) as f:
        fields = dict(line.rstrip("\n").split("=", 1) for line in f if "=" in line)
    return fields.get("PRETTY_NAME", "").strip('"')


def main(mode):
    with open(os.path.join(here, "install.json")) as f:
        config = json.load(f)
    state = read_state()
    if state.get("domain") not in (None, config.get("domain")):
        print(json.dumps({"error": "existing_installation"}))
        return 1
    if mode == "--check":
        current = state.get("state", "ready")
        print(json.dumps({"state": current, "os": os_name()}))
        return 20 if current == "running" else 0
    if mode == "--apply":
        write_state({"state": "running", "domain": config["domain"]})
        time.sleep(1)
        write_state({"state": "installed", "domain": config["domain"], "owner": config["owner"]})
        return 0
    return 2


if __name__ == "__main__":
    sys.exit(main(sys.argv[1] if len(sys.argv) > 1 else ""))
