# Stand-in for the phone's network, loaded by the native python stand-in (libpython.so): the names
# in stubs/hosts resolve to this machine, as they do for the JVM through -Djdk.net.hosts.file, and
# no other name resolves. Like the phone's python, it has the standard library alone, so TLS trusts
# SSL_CERT_FILE (the stand-in's certificate).
import os
import socket
import sys

_extras = [path for path in sys.path if path.endswith(("site-packages", "dist-packages"))]
sys.path[:] = [path for path in sys.path if path not in _extras]
for _name, _module in list(sys.modules.items()):
    if (getattr(_module, "__file__", None) or "").startswith(tuple(_extras)):
        del sys.modules[_name]

_names = {}
with open(os.environ["YOUTUBEBLACK_HOSTS"]) as hosts:
    for line in hosts:
        fields = line.split("#")[0].split()
        for name in fields[1:]:
            _names[name.lower()] = fields[0]

_getaddrinfo = socket.getaddrinfo


def _address(name):
    for family in (socket.AF_INET, socket.AF_INET6):
        try:
            socket.inet_pton(family, name)
            return True
        except OSError:
            pass
    return False


def getaddrinfo(host, *args, **kwargs):
    name = host.decode() if isinstance(host, bytes) else host
    if isinstance(name, str) and name.lower() in _names:
        return _getaddrinfo(_names[name.lower()], *args, **kwargs)
    if name is None or _address(name):
        return _getaddrinfo(host, *args, **kwargs)
    raise socket.gaierror(socket.EAI_NONAME, "Name or service not known")


socket.getaddrinfo = getaddrinfo
