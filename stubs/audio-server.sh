#!/usr/bin/env bash
# Stand-in for the audio server behind download_url (res/values/strings.xml): serves the files of
# one folder over HTTP on this machine. Usage: stubs/audio-server.sh FOLDER [PORT]
exec python3 -m http.server "${2:-8765}" --bind 127.0.0.1 --directory "${1:?folder of audio files}"
