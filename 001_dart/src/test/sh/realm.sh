#!/usr/bin/env bash
# Starts or stops the real components the Driver needs, on loopback, as root:
# an MIT Kerberos KDC (realm TEST.REALM) and an OpenSSH server on 127.0.0.1:22 with GSSAPI,
# a local test user with a ticket, and known_hosts for the caller and the test user.
#   realm.sh start <dir> <user>   everything goes into <dir>: krb5.conf, jaas.conf, ccache, pids
#   realm.sh stop <dir>           stops the KDC and sshd started there, by pid
set -euo pipefail
cmd=$1; dir=$(realpath -m "$2")
stop() {
    for p in sshd krb5kdc; do
        [ -f "$dir/$p.pid" ] && kill "$(cat "$dir/$p.pid")" 2>/dev/null || true
        rm -f "$dir/$p.pid"
    done
}
[ "$cmd" = stop ] && { stop; exit 0; }
user=$3
host=$(hostname); fqdn=$(hostname -f)
stop
rm -rf "$dir"; mkdir -p "$dir"; chmod 755 "$dir"
export KRB5_CONFIG=$dir/krb5.conf KRB5_KDC_PROFILE=$dir/kdc.conf
cat > "$KRB5_CONFIG" <<CONF
[libdefaults]
 default_realm = TEST.REALM
 dns_lookup_kdc = false
 dns_lookup_realm = false
 rdns = false
 dns_canonicalize_hostname = false
 forwardable = true
 udp_preference_limit = 1
[realms]
 TEST.REALM = {
  kdc = 127.0.0.1:88
 }
[domain_realm]
 localhost = TEST.REALM
 $host = TEST.REALM
 $fqdn = TEST.REALM
CONF
cat > "$KRB5_KDC_PROFILE" <<CONF
[kdcdefaults]
 kdc_listen = 127.0.0.1:88
 kdc_tcp_listen = 127.0.0.1:88
[realms]
 TEST.REALM = {
  database_name = $dir/principal
  key_stash_file = $dir/stash
  acl_file = $dir/kadm5.acl
  supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
 }
CONF
: > "$dir/kadm5.acl"
kdb5_util create -s -r TEST.REALM -P "$(head -c 24 /dev/urandom | base64)" > "$dir/kdb.log" 2>&1
kadm() { kadmin.local -r TEST.REALM -q "$1" >> "$dir/kdb.log" 2>&1; }
kadm "addprinc -randkey $user"
hosts="localhost $host"; [ "$fqdn" = "$host" ] || hosts="$hosts $fqdn"
for h in $hosts; do
    kadm "addprinc -randkey host/$h"
    kadm "ktadd -k $dir/sshd.keytab host/$h"
done
kadm "ktadd -k $dir/user.keytab $user"
krb5kdc -n > "$dir/krb5kdc.log" 2>&1 &
echo $! > "$dir/krb5kdc.pid"

id "$user" > /dev/null 2>&1 || useradd -m "$user"
for t in ecdsa ed25519 rsa; do
    ssh-keygen -q -N '' -t $t -f "$dir/ssh_host_${t}_key"
done
cat > "$dir/sshd_config" <<CONF
Port 22
ListenAddress 127.0.0.1
HostKey $dir/ssh_host_ecdsa_key
HostKey $dir/ssh_host_ed25519_key
HostKey $dir/ssh_host_rsa_key
PidFile $dir/sshd.pid
UsePAM yes
PasswordAuthentication no
PubkeyAuthentication no
KbdInteractiveAuthentication no
GSSAPIAuthentication yes
GSSAPIStrictAcceptorCheck no
AllowTcpForwarding yes
CONF
mkdir -p /run/sshd
env KRB5_KTNAME=FILE:$dir/sshd.keytab /usr/sbin/sshd -D -e -f "$dir/sshd_config" > "$dir/sshd.log" 2>&1 &
echo $! > "$dir/sshd.pid"

for i in $(seq 50); do
    ss -ltn | grep -q '127.0.0.1:22 ' && ss -ltn | grep -q '127.0.0.1:88 ' && break
    sleep 0.2
done
# a ticket for the test user; root may use it too
kinit -k -t "$dir/user.keytab" -c "FILE:$dir/ccache" "$user"
chown "$user" "$dir/ccache"
keys=$(ssh-keyscan -t ecdsa,ed25519,rsa localhost 2> /dev/null)
for home in "$(getent passwd "$(id -un)" | cut -d: -f6)" "$(getent passwd "$user" | cut -d: -f6)"; do
    mkdir -p "$home/.ssh"
    touch "$home/.ssh/known_hosts"
    ssh-keygen -R localhost -f "$home/.ssh/known_hosts" > /dev/null 2>&1 || true
    echo "$keys" >> "$home/.ssh/known_hosts"
done
chown -R "$user" "$(getent passwd "$user" | cut -d: -f6)/.ssh"
cat > "$dir/jaas.conf" <<CONF
com.sun.security.jgss.krb5.initiate {
  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true doNotPrompt=true;
};
CONF
chmod a+r "$dir/krb5.conf" "$dir/jaas.conf"
echo "realm up in $dir: KRB5_CONFIG=$dir/krb5.conf KRB5CCNAME=FILE:$dir/ccache"
