#!/usr/bin/env bash
# Builds the plugin and starts a CraftBukkit 1.8.8 server in server/ with one part loaded: ./run-server.sh 001 (or 002)
set -e
cd "$(dirname "$0")"
part=${1:?usage: ./run-server.sh 001|002}
mvn -B -q package -DskipTests
mvn -B -q -N dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory="$PWD/server"
mkdir -p server/plugins
rm -f server/plugins/*.jar
cp "${part}_LoginVerification/target/LoginVerification-$part-1.0.jar" server/plugins/
# Mojang's sign-in servers can't be reached: players join unauthenticated
[ -f server/server.properties ] || echo 'online-mode=false' > server/server.properties
cd server
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main nogui
