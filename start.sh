#!/bin/sh
# Starts the app under Robolectric, the Android host here, with the feed host of stubs/:
#   sh start.sh                  the podcast screen (the launcher activity)
#   sh start.sh audioplayer      the audio player screen
#   sh start.sh views            the library views' example
#   sh start.sh podcast 0        the podcast screen, then a tap on row 0 (its episode screen)
# Leaves target/<screen>.png (screenshot) and target/<screen>.txt (visible texts).
cd "$(dirname "$0")" && exec mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.screen="${1:-podcast}" -Dstart.tap="${2:-}"
