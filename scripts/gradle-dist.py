"""Lays out a runnable Gradle installation from the gradle-api fat jar in the local Maven repository.

Usage: python3 scripts/gradle-dist.py <version> <target folder>
Gradle finds its modules by file name: lib/gradle-launcher-<v>.jar is a copy of the fat jar, every module named by a
*-classpath.properties file at the jar's root gets a small jar holding that file, and the jars its runtime= lines name
are the real groovy/kotlin jars from the local repository or empty ones (their classes are inside the fat jar).
"""
import glob, os, shutil, sys, zipfile

version, target = sys.argv[1], os.path.abspath(sys.argv[2])
m2 = os.path.expanduser("~/.m2/repository")
fat = f"{m2}/dev/gradleplugins/gradle-api/{version}/gradle-api-{version}.jar"
lib = os.path.join(target, "lib")
shutil.rmtree(target, ignore_errors=True)
os.makedirs(os.path.join(lib, "plugins"))
shutil.copy(fat, os.path.join(lib, f"gradle-launcher-{version}.jar"))
real = {os.path.basename(p): p for d in ("org/codehaus/groovy", "org/jetbrains/kotlin")
        for p in glob.glob(f"{m2}/{d}/*/*/*.jar")}


def write_jar(path, entries):
    with zipfile.ZipFile(path, "w") as jar:
        jar.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
        for name, data in entries.items():
            jar.writestr(name, data)


with zipfile.ZipFile(fat) as z:
    for name in (n for n in z.namelist() if "/" not in n and n.endswith("-classpath.properties")):
        module, data = name[:-len("-classpath.properties")], z.read(name)
        if module != "gradle-launcher":
            write_jar(os.path.join(lib, f"{module}-{version}.jar"), {name: data})
        for line in data.decode().splitlines():
            for jar in filter(None, line[len("runtime="):].split(",") if line.startswith("runtime=") else []):
                dst = os.path.join(lib, jar)
                if os.path.exists(dst):
                    continue
                if jar in real and jar.startswith(("groovy-", "kotlin-")):
                    shutil.copy(real[jar], dst)
                else:
                    write_jar(dst, {})
print(f"Gradle {version} laid out in {target}")
