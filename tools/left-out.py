#!/usr/bin/env python3
"""Grows left-out.txt until the build compiles: runs `mvn compile`, adds each first-commit source file
(src/main/java) that the compilers report an error in, and repeats. With --retry, first empties the list
of the files named on the command line (or of all files, with --all) to see whether they compile now."""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
LIST = os.path.join(ROOT, "left-out.txt")
ERR = re.compile(r"^\[ERROR\] (?:e: )?(?:file://)?(/\S+?\.(?:kt|java))(?::|\s)")
SUPER = re.compile(r"^\[ERROR\]\s+class ([\w.$]+), unresolved supertypes")

def read_list():
    return [l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")] if os.path.exists(LIST) else []

def write_list(files):
    with open(LIST, "w") as f:
        f.write("# First-commit sources under src/main/java that the build leaves out (they don't compile yet).\n")
        f.write("# tools/left-out.py keeps this list; the README says why they are out.\n")
        for p in sorted(set(files)):
            f.write(p + "\n")

def source_of(cls):
    base = cls.split("$")[0].replace(".", "/")
    for ext in (".kt", ".java"):
        if os.path.exists(os.path.join(SRC, base + ext)):
            return base + ext
    return None

def failing(log):
    bad, other = set(), []
    for line in log.splitlines():
        m = ERR.match(line)
        if m:
            path = m.group(1)
            rel = path.split("/included-src/", 1)[-1]
            if os.path.exists(os.path.join(SRC, rel)):
                bad.add(rel)
            else:
                other.append(line)
            continue
        m = SUPER.match(line)
        if m and source_of(m.group(1)):
            bad.add(source_of(m.group(1)))
    return bad, other

def main():
    left = set(read_list())
    args = sys.argv[1:]
    if "--all" in args:
        left = set()
    elif "--retry" in args:
        left -= {a for a in args if not a.startswith("--")}
    write_list(left)
    for round_ in range(1, 60):
        r = subprocess.run(["mvn", "-B", "-o", "compile"], cwd=ROOT, capture_output=True, text=True)
        log = r.stdout + r.stderr
        if r.returncode == 0:
            print(f"compiles: {len(left)} files left out")
            return 0
        bad, other = failing(log)
        bad -= left
        if not bad:
            print("\n".join(other[:40]) or log[-4000:])
            print("the build fails outside the first commit's files")
            return 1
        left |= bad
        write_list(left)
        print(f"round {round_}: +{len(bad)} left out, {len(left)} in all", flush=True)
    return 1

if __name__ == "__main__":
    sys.exit(main())
