#!/usr/bin/env python3
"""Keeps left-out.txt: the sources under src/main/java that the build leaves out (first-commit files, and new ones that need them).
Runs `mvn -o compile`, adds each such file that the compilers report an error in, and repeats until the build compiles.
--retry FILE...: first takes the named files off the list (to see whether they compile now); --all: all of them.
Each file's first error is kept as its reason, and README.md's list between the left-out markers is written anew."""
import glob, os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
STUBS = os.path.join(ROOT, "stubs/java")         # stand-ins may wait on the list too, for the classes they need

def exists(rel):
    return os.path.exists(os.path.join(SRC, rel)) or os.path.exists(os.path.join(STUBS, rel))
LIST = os.path.join(ROOT, "left-out.txt")
README = os.path.join(ROOT, "README.md")
FIRST_COMMIT_FILES = 1131

def first_commit_files():
    """The sources under src/main/java at the first commit; new files may be on the list too while they wait for others."""
    first = subprocess.run(["git", "rev-list", "--max-parents=0", "HEAD"], cwd=ROOT, capture_output=True, text=True).stdout.split()[-1]
    out = subprocess.run(["git", "ls-tree", "-r", "--name-only", first, "src/main/java"], cwd=ROOT, capture_output=True, text=True).stdout
    return {l[len("src/main/java/"):] for l in out.splitlines()}
ERR = re.compile(r"^\[ERROR\] (/\S+?\.(?:kt|java))(?::\s*\(\d+, \d+\)|:\[\d+,\d+\])?\s*(.*)")
SUPER = re.compile(r"^\[ERROR\]\s+class ([\w.$]+), unresolved supertypes: (.*)")

def first_commit_out(files):
    """How many first-commit files don't compile: those on the list, and the pieces (A.2.kt) merged into a listed A.kt."""
    def now(f):
        return f if os.path.exists(os.path.join(SRC, f)) else re.sub(r"\.\d+\.(kt|java)$", r".\1", f)
    return sum(1 for f in first_commit_files() if now(f) in files)

def read_list():
    files, reasons = set(), {}
    if os.path.exists(LIST):
        for line in open(LIST, encoding="utf-8"):
            line = line.rstrip("\n")
            if line.startswith("#: "):          # '#: <file> | <reason>' (ant reads it as a pattern that matches nothing)
                f, _, why = line[3:].partition(" | ")
                reasons[f] = why
            elif line and not line.startswith("#"):     # '?' stands for '$', which ant's pattern reader expands
                files.update(os.path.relpath(f, SRC) for f in glob.glob(os.path.join(SRC, line))) if "?" in line else files.add(line)
    files = {f for f in files if exists(f)}      # pieces merged away
    return files, reasons

def write_list(files, reasons):
    with open(LIST, "w", encoding="utf-8") as f:
        f.write("# First-commit sources under src/main/java that the build leaves out: they don't compile yet.\n")
        f.write("# Kept by tools/left-out.py; the lines '#: file | reason' give each one's first compile error.\n")
        for p in sorted(files):
            f.write(p.replace("$", "?") + "\n")
        for p in sorted(files):
            f.write(f"#: {p} | {reasons.get(p, '')}\n")
    if os.path.exists(README):
        text = open(README, encoding="utf-8").read()
        start, end = "<!-- left-out start -->", "<!-- left-out end -->"
        if start in text and end in text:
            out = first_commit_out(files)
            body = [f"{FIRST_COMMIT_FILES - out} of the first commit's {FIRST_COMMIT_FILES} source files compile; "
                    f"{out} are left out (left-out.txt; with {len(files - first_commit_files())} new files that wait for them), each with its first compile error:", ""]
            body += [f"- `{p}`: {reasons.get(p, '')}" for p in sorted(files)]
            head, rest = text.split(start, 1)
            text = head + start + "\n" + "\n".join(body) + "\n" + end + rest.split(end, 1)[1]
            open(README, "w", encoding="utf-8").write(text)

def source_of(cls):
    base = cls.split("$")[0].replace(".", "/")
    for ext in (".kt", ".java"):
        if os.path.exists(os.path.join(SRC, base + ext)):
            return base + ext
    return None

def failing(log):
    bad, other = {}, []
    lines = log.splitlines()
    for i, line in enumerate(lines):
        m = ERR.match(line)
        if m:
            rel = m.group(1).split("/included-src/", 1)[-1]
            why = m.group(2).strip()
            if why == "cannot find symbol" and i + 1 < len(lines) and "symbol:" in lines[i + 1]:
                why += ": " + lines[i + 1].split("symbol:", 1)[1].strip()
            if exists(rel):
                bad.setdefault(rel, why[:160])
            else:
                other.append(line)
            continue
        m = SUPER.match(line)
        if m and source_of(m.group(1)):
            bad.setdefault(source_of(m.group(1)), "unresolved supertypes: " + m.group(2).strip()[:120])
    return bad, other

def main():
    left, reasons = read_list()
    args = sys.argv[1:]
    if "--all" in args:
        left = set()
    elif "--retry" in args:
        left -= {a for a in args if not a.startswith("--")}
    write_list(left, reasons)
    for round_ in range(1, 80):
        # class files of a file that compiled before would stay on the class path: drop the project's own
        for stale in ("com/syvonix", "org/gallarel", "com/sumscope"):
            subprocess.run(["rm", "-rf", os.path.join(ROOT, "target/classes", stale)])
        r = subprocess.run(["mvn", "-B", "-o", "compile"], cwd=ROOT, capture_output=True, text=True)
        log = r.stdout + r.stderr
        if r.returncode == 0:
            write_list(left, reasons)
            out = first_commit_out(left)
            print(f"compiles: {FIRST_COMMIT_FILES - out} first-commit files in, {out} left out, {len(left - first_commit_files())} new files left out")
            return 0
        bad, other = failing(log)
        new = {f: why for f, why in bad.items() if f not in left}
        if not new:
            print("\n".join(other[:40]) or log[-4000:])
            print("the build fails outside the first commit's files")
            return 1
        left |= set(new)
        reasons.update(new)
        write_list(left, reasons)
        print(f"round {round_}: +{len(new)} left out, {len(left)} in all", flush=True)
    return 1

if __name__ == "__main__":
    sys.exit(main())
