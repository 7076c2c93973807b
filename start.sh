#!/usr/bin/env bash
# The program's start here: runs the real App and ReelMainActivity under Robolectric (its host) against
# the replacement server, which the test JVM starts. Usage:
#   bash start.sh [--phone] [--mac XX:XX:XX:XX:XX:XX] [KEY|touch|WAIT:MS|text ...]
# Keys are KeyEvent names without KEYCODE_ (DPAD_DOWN DPAD_CENTER BACK MENU 5 ...); anything else is
# typed into the focused field; TAP:X,Y DOUBLE_TAP:X,Y SWIPE:X1,Y1,X2,Y2 touch the top window at its
# PNG's pixels, WAIT:MS lets time pass. After each step the top window's texts are printed and a PNG
# written to target/start/stepN.png.
set -euo pipefail
cd "$(dirname "$0")"
opts=()
while [ $# -gt 0 ]; do
  case "$1" in
    --phone) opts+=(-Ddevice.phone=true); shift ;;
    --mac) opts+=(-Ddevice.mac="$2"); shift 2 ;;
    *) break ;;
  esac
done
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "${opts[@]}" -Dstart.keys="$*" \
  | grep -v '^\[' || true
