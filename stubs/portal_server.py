#!/usr/bin/env python3
"""Stand-in for the college portal's REST API, for tests and local runs.

It serves what data/Api.kt calls at .../wp-json/portal/v1, computed from a seeded college
(college.json beside this script) plus whatever clients post while it runs (kept in memory
only). Python 3.11 standard library only.

Start:
    python3 stubs/portal_server.py [--port N] [--data PATH] [--latest-code N] [--latest-name S]
                                   [--min-code N] [--notes S] [--apk PATH]

It binds 127.0.0.1 (port 0 = any free port) and its first stdout line is "PORT <n>"; point
the app at http://127.0.0.1:<n>/wp-json/portal/v1. It runs until killed.
"""
import argparse
import itertools
import json
import math
import re
import secrets
import threading
import traceback
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from types import SimpleNamespace
from urllib.parse import parse_qs, quote, unquote, urlsplit

PREFIX = "/wp-json/portal/v1"
CATEGORIES = ("class_tests", "monthly_tests", "send_up")
STATUSES = ("present", "absent", "late", "leave")
PUBLIC, ANY, STAFF, LEARNER = "public", "any", "staff", "learner"
LOGIN = {  # mode -> (records, identifier key, secret key, kind, message when blank, message when wrong)
    "student": ("students", "registration_no", "secret", "student",
                "Enter your registration number and CNIC/B-Form number.",
                "Incorrect registration number or CNIC."),
    "faculty": ("faculty", "email", "password", "staff",
                "Enter your email and password.", "Incorrect email or password."),
    "parent": ("parents", "phone", "token", "parent",
               "Enter your phone number and access code.", "Incorrect phone number or access code."),
}


class Fail(Exception):
    """An error answer: HTTP status plus the sentence the app shows to the user."""

    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class College:
    """The seeded college plus everything posted during this run."""

    def __init__(self, seed, options):
        self.options = options
        for table in ("students", "faculty", "parents", "offerings"):
            setattr(self, table, {r["id"]: r for r in seed[table]})
        self.slots = {s["slot_id"]: s for s in seed["slots"]}
        self.tokens = {}        # token -> (kind, record id)
        self.attendance = {}    # (slot_id, "YYYY-MM-DD") -> {student_id: status}
        self.assessments = {}   # assessment_id -> assessment
        self.entries = {}       # (assessment_id, student_id) -> {"obtained", "absent"}
        self.homework, self.notices = [], []
        self.next_id = {name: itertools.count(1) for name in ("assessment", "homework", "notice")}
        self.lock = threading.Lock()


DB: College  # set in main()


def text(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""


def whole(body, key):
    value = body.get(key)
    if isinstance(value, bool) or not isinstance(value, int):
        raise Fail(400, f"The request needs a numeric {key}.")
    return value


def is_number(value):
    return isinstance(value, (int, float)) and not isinstance(value, bool) and math.isfinite(value)


def parse_date(value, what):
    if isinstance(value, str) and re.fullmatch(r"\d{4}-\d{2}-\d{2}", value.strip()):
        try:
            return date.fromisoformat(value.strip())
        except ValueError:
            pass
    raise Fail(400, f"The {what} must be a real date written as YYYY-MM-DD.")


def optional_date(value, what):
    blank = value is None or (isinstance(value, str) and not value.strip())
    return None if blank else parse_date(value, what).isoformat()


def section_students(section):
    return sorted((s for s in DB.students.values() if s["section"] == section), key=lambda s: s["name"])


def posted_marks(body, students, section):
    """(student, entry) for each posted entry in body["marks"]; a 400 names anyone not in the section."""
    if not isinstance(body.get("marks"), list):
        raise Fail(400, "The request needs a list of marks.")
    for entry in body["marks"]:
        sid = whole(entry if isinstance(entry, dict) else {}, "student_id")
        found = next((s for s in students if s["id"] == sid), None)
        if found is None:
            who = DB.students[sid]["name"] if sid in DB.students else f"Student {sid}"
            raise Fail(400, f"{who} isn't in {section}.")
        yield found, entry


def profile(kind, rec):
    if kind == "staff":
        return {"type": "staff", "name": rec["name"], "registration_no": None, "session": None,
                "programme": None, "section": None, "roles": list(rec["roles"])}
    student = rec if kind == "student" else DB.students[rec["student_id"]]
    fields = {k: student[k] for k in ("registration_no", "session", "programme", "section")}
    return {"type": kind, "name": rec["name"], **fields, "roles": [kind]}


def learner(rq):
    """The student whose records this student or parent may see."""
    return rq.rec if rq.kind == "student" else DB.students[rq.rec["student_id"]]


def visible_offerings(rq):
    """Offerings this user sees: a faculty member's own, else those of the student's section."""
    if rq.kind == "staff":
        return {o["id"] for o in DB.offerings.values() if o["faculty_id"] == rq.rec["id"]}
    return {o["id"] for o in DB.offerings.values() if o["section"] == learner(rq)["section"]}


def own_offering(rq, offering_id):
    offering = DB.offerings.get(offering_id)
    if offering is None:
        raise Fail(404, "That class doesn't exist.")
    if offering["faculty_id"] != rq.rec["id"]:
        raise Fail(403, "You don't teach that class.")
    return offering


def owned(rq, table, item_id, what):
    """A slot or assessment plus its offering, which must be this faculty member's."""
    item = getattr(DB, table).get(item_id)
    if item is None:
        raise Fail(404, f"That {what} doesn't exist.")
    return item, own_offering(rq, item["offering_id"])


def newest_assessments(ids):
    chosen = [a for a in DB.assessments.values() if a["offering_id"] in ids]
    return sorted(chosen, key=lambda a: (a["held_on"] or "", a["assessment_id"]), reverse=True)


def query_date(rq):
    value = rq.query.get("date", [""])[0]
    return parse_date(value, "date") if value.strip() else date.today()


def login(rq):
    mode = rq.body.get("mode")
    if not isinstance(mode, str) or mode not in LOGIN:
        raise Fail(400, "Choose whether you are signing in as a student, faculty member or parent.")
    table, id_key, secret_key, kind, blank, wrong = LOGIN[mode]
    ident, secret = text(rq.body, id_key), text(rq.body, secret_key)
    if not ident or not secret:
        raise Fail(400, blank)
    fold = str.casefold if id_key == "email" else str
    for rec in getattr(DB, table).values():
        if fold(rec[id_key]) == fold(ident) and rec[secret_key] == secret:
            token = secrets.token_hex(24)
            DB.tokens[token] = (kind, rec["id"])
            return {"token": token, "user": profile(kind, rec)}
    raise Fail(401, wrong)


def logout(rq):
    del DB.tokens[rq.token]
    return {"ok": True}


def timetable(rq):
    ids = visible_offerings(rq)
    days = {str(d): [] for d in range(1, 8)}
    for slot in sorted(DB.slots.values(), key=lambda s: s["period"]):
        if slot["offering_id"] in ids:
            o = DB.offerings[slot["offering_id"]]
            days[str(slot["day"])].append({
                "period": slot["period"], "start": slot["start"], "end": slot["end"],
                "subject": o["subject"], "room": slot["room"],
                "teacher": DB.faculty[o["faculty_id"]]["name"], "section": o["section"]})
    return {"days": days}


def attendance_summary(rq):
    sid = learner(rq)["id"]
    counts = {status: 0 for status in STATUSES}
    for marks in DB.attendance.values():
        if sid in marks:
            counts[marks[sid]] += 1
    total, attended = sum(counts.values()), counts["present"] + counts["late"]
    return {"counts": counts, "total": total, "attended": attended,
            "percentage": round(attended * 100 / total, 1) if total else None}


def classes(rq):
    day, ids = query_date(rq), visible_offerings(rq)
    todays = [s for s in DB.slots.values() if s["offering_id"] in ids and s["day"] == day.isoweekday()]
    out = []
    for slot in sorted(todays, key=lambda s: s["period"]):
        o = DB.offerings[slot["offering_id"]]
        out.append({"slot_id": slot["slot_id"], "period": slot["period"], "start": slot["start"],
                    "end": slot["end"], "subject": o["subject"], "section": o["section"],
                    "room": slot["room"], "roll": len(section_students(o["section"])),
                    "marked": (slot["slot_id"], day.isoformat()) in DB.attendance})
    return {"classes": out}


def class_roster(rq, slot_id):
    slot, offering = owned(rq, "slots", int(slot_id), "class period")
    saved = DB.attendance.get((slot["slot_id"], query_date(rq).isoformat()), {})
    return {"students": [{"student_id": s["id"], "name": s["name"],
                          "registration_no": s["registration_no"], "status": saved.get(s["id"])}
                         for s in section_students(offering["section"])]}


def save_attendance(rq):
    slot, offering = owned(rq, "slots", whole(rq.body, "slot_id"), "class period")
    day = parse_date(rq.body.get("att_date"), "attendance date")
    if day > date.today():
        raise Fail(400, "You can't take attendance for a future date.")
    if day.isoweekday() != slot["day"]:
        raise Fail(400, "This class doesn't meet on that day.")
    section = offering["section"]
    students, marks = section_students(section), {}
    for student, entry in posted_marks(rq.body, students, section):
        if entry.get("status") not in STATUSES:
            raise Fail(400, f"Choose present, absent, late or leave for {student['name']}.")
        marks[student["id"]] = entry["status"]
    if len(marks) < len(students):
        raise Fail(400, f"Mark every student before saving ({len(students) - len(marks)} left).")
    DB.attendance[(slot["slot_id"], day.isoformat())] = marks
    return {"saved": len(marks)}


def marks(rq):
    sid, out = learner(rq)["id"], {c: [] for c in CATEGORIES}
    for a in newest_assessments(visible_offerings(rq)):
        entry = DB.entries.get((a["assessment_id"], sid))
        if a["published"] and entry:
            out[a["category"]].append({
                "subject": DB.offerings[a["offering_id"]]["subject"], "title": a["title"],
                "obtained": entry["obtained"], "max": a["max_marks"], "absent": entry["absent"],
                "held_on": a["held_on"]})
    return out


def assessments(rq):
    ids = visible_offerings(rq)
    offerings = [{"offering_id": i, "subject": DB.offerings[i]["subject"],
                  "section": DB.offerings[i]["section"]} for i in sorted(ids)]
    rows = [{**a, "subject": DB.offerings[a["offering_id"]]["subject"],
             "section": DB.offerings[a["offering_id"]]["section"],
             "entered": sum(1 for aid, _ in DB.entries if aid == a["assessment_id"])}
            for a in newest_assessments(ids)]
    return {"offerings": offerings, "assessments": rows}


def create_assessment(rq):
    offering = own_offering(rq, whole(rq.body, "offering_id"))
    category, title, max_marks = (rq.body.get("category"), text(rq.body, "title"),
                                  rq.body.get("max_marks"))
    if category not in CATEGORIES:
        raise Fail(400, "Choose a category: class test, monthly test or send-up.")
    if not title:
        raise Fail(400, "Give the assessment a title.")
    if not is_number(max_marks) or max_marks <= 0:
        raise Fail(400, "Maximum marks must be a number above zero.")
    aid = next(DB.next_id["assessment"])
    DB.assessments[aid] = {"assessment_id": aid, "offering_id": offering["id"], "category": category,
                           "title": title, "max_marks": max_marks, "published": False,
                           "held_on": optional_date(rq.body.get("held_on"), "test date")}
    return {"assessment_id": aid}


def assessment_roster(rq, assessment_id):
    a, offering = owned(rq, "assessments", int(assessment_id), "assessment")
    rows = []
    for s in section_students(offering["section"]):
        entry = DB.entries.get((a["assessment_id"], s["id"]), {"obtained": None, "absent": False})
        rows.append({"student_id": s["id"], "name": s["name"], "registration_no": s["registration_no"],
                     "obtained": entry["obtained"], "absent": entry["absent"]})
    return {"max_marks": a["max_marks"], "published": a["published"], "students": rows}


def save_marks(rq, assessment_id):
    a, offering = owned(rq, "assessments", int(assessment_id), "assessment")
    publish = rq.body.get("publish")
    if "publish" in rq.body and not isinstance(publish, bool):
        raise Fail(400, "publish must be true or false.")
    students, staged = section_students(offering["section"]), {}
    for student, entry in posted_marks(rq.body, students, offering["section"]):
        absent, obtained, name = entry.get("absent", False), entry.get("obtained"), student["name"]
        if not isinstance(absent, bool):
            raise Fail(400, f"Say whether {name} was absent with true or false.")
        if not absent and not is_number(obtained):
            raise Fail(400, f"Enter marks for {name} or mark them absent.")
        if not absent and obtained < 0:
            raise Fail(400, f"Marks for {name} can't be negative.")
        if not absent and obtained > a["max_marks"]:
            raise Fail(400, f"Marks for {name} can't be more than {a['max_marks']:g}.")
        staged[student["id"]] = {"obtained": None if absent else obtained, "absent": absent}
    for sid, entry in staged.items():
        DB.entries[(a["assessment_id"], sid)] = entry
    if "publish" in rq.body:
        a["published"] = publish
    return {"saved": len(staged)}


def homework(rq):
    ids = visible_offerings(rq)
    return {"homework": [{**{k: v for k, v in h.items() if k != "offering_id"},
                          "subject": DB.offerings[h["offering_id"]]["subject"],
                          "section": DB.offerings[h["offering_id"]]["section"]}
                         for h in reversed(DB.homework) if h["offering_id"] in ids]}


def create_homework(rq):
    offering = own_offering(rq, whole(rq.body, "offering_id"))
    title = text(rq.body, "title")
    if not title:
        raise Fail(400, "Give the homework a title.")
    hid = next(DB.next_id["homework"])
    DB.homework.append({"homework_id": hid, "offering_id": offering["id"], "title": title,
                        "details": text(rq.body, "details"),
                        "due_date": optional_date(rq.body.get("due_date"), "due date"),
                        "created_at": datetime.now().isoformat(timespec="seconds")})
    return {"homework_id": hid}


def notices(rq):
    ids = visible_offerings(rq)
    return {"notices": [{k: v for k, v in n.items() if k != "offering_id"}
                        for n in reversed(DB.notices) if n["offering_id"] in ids]}


def create_notice(rq):
    offering = own_offering(rq, whole(rq.body, "offering_id"))
    title, body = text(rq.body, "title"), text(rq.body, "body")
    if not title or not body:
        raise Fail(400, "A notice needs both a title and a message.")
    nid = next(DB.next_id["notice"])
    DB.notices.append({"notice_id": nid, "offering_id": offering["id"], "title": title, "body": body,
                       "audience": "section", "sections": offering["section"],
                       "published_at": datetime.now().isoformat(timespec="seconds")})
    return {"notice_id": nid}


def app_version(rq):
    o = DB.options
    return {"latest_code": o.latest_code, "latest_name": o.latest_name, "min_code": o.min_code,
            "apk_url": f"http://127.0.0.1:{o.port}/downloads/{quote(o.apk_name)}", "notes": o.notes}


def download(rq, name):
    apk = DB.options.apk
    if unquote(name) != DB.options.apk_name or not apk or not Path(apk).is_file():
        raise Fail(404, "That app download isn't available.")
    return Path(apk).read_bytes()


ROUTES = [  # (method, path pattern, handler, who may call it)
    ("POST", PREFIX + "/auth/login", login, PUBLIC),
    ("POST", PREFIX + "/auth/logout", logout, ANY),
    ("GET", PREFIX + "/me", lambda rq: profile(rq.kind, rq.rec), ANY),
    ("GET", PREFIX + "/timetable", timetable, ANY),
    ("GET", PREFIX + "/attendance/summary", attendance_summary, LEARNER),
    ("GET", PREFIX + "/classes", classes, STAFF),
    ("GET", PREFIX + r"/classes/(\d+)/roster", class_roster, STAFF),
    ("POST", PREFIX + "/attendance", save_attendance, STAFF),
    ("GET", PREFIX + "/marks", marks, LEARNER),
    ("GET", PREFIX + "/assessments", assessments, STAFF),
    ("POST", PREFIX + "/assessments", create_assessment, STAFF),
    ("GET", PREFIX + r"/assessments/(\d+)/roster", assessment_roster, STAFF),
    ("POST", PREFIX + r"/assessments/(\d+)/marks", save_marks, STAFF),
    ("GET", PREFIX + "/homework", homework, ANY),
    ("POST", PREFIX + "/homework", create_homework, STAFF),
    ("GET", PREFIX + "/notices", notices, ANY),
    ("POST", PREFIX + "/notices", create_notice, STAFF),
    ("GET", PREFIX + "/app/version", app_version, PUBLIC),
    ("GET", r"/downloads/([^/]+)", download, PUBLIC),
]


def dispatch(method, target, auth, raw):
    url = urlsplit(target)
    for verb, pattern, handler, who in ROUTES:
        found = re.fullmatch(pattern, url.path)
        if found and verb == method:
            break
    else:
        raise Fail(404, "Not found.")
    rq = SimpleNamespace(query=parse_qs(url.query), body={}, token=None, kind=None, rec=None)
    if who != PUBLIC:
        bearer = re.fullmatch(r"Bearer\s+(\S+)", auth.strip(), re.IGNORECASE)
        if bearer is None:
            raise Fail(401, "Please sign in first.")
        if bearer[1] not in DB.tokens:
            raise Fail(401, "Your session has expired. Please sign in again.")
        rq.token = bearer[1]
        rq.kind, rid = DB.tokens[rq.token]
        rq.rec = {"staff": DB.faculty, "student": DB.students, "parent": DB.parents}[rq.kind][rid]
        if who == STAFF and rq.kind != "staff":
            raise Fail(403, "Only faculty members can do this.")
        if who == LEARNER and rq.kind == "staff":
            raise Fail(403, "This is only available to students and parents.")
    if method == "POST" and raw.strip():
        try:
            rq.body = json.loads(raw)
        except ValueError:
            raise Fail(400, "The request body isn't valid JSON.") from None
        if not isinstance(rq.body, dict):
            raise Fail(400, "The request body must be a JSON object.")
    return handler(rq, *found.groups())


class Handler(BaseHTTPRequestHandler):
    def handle_request(self):
        try:
            length = self.headers.get("Content-Length", "0").strip()
            raw = self.rfile.read(int(length)) if length.isdigit() else b""
            with DB.lock:
                result = dispatch(self.command, self.path, self.headers.get("Authorization", ""), raw)
            status = 200
        except Fail as fail:
            status, result = fail.status, {"message": str(fail)}
        except Exception:
            traceback.print_exc()
            status, result = 500, {"message": "Something went wrong on the server. Please try again."}
        if isinstance(result, bytes):
            data, kind = result, "application/vnd.android.package-archive"
        else:
            data = json.dumps(result, ensure_ascii=False).encode()
            kind = "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_request

    def log_message(self, *args):
        pass  # no per-request logging


def main():
    parser = argparse.ArgumentParser(description="Stand-in college portal REST API (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=0, help="port to bind; 0 picks a free one")
    parser.add_argument("--data", default=str(Path(__file__).with_name("college.json")))
    parser.add_argument("--latest-code", type=int, default=1)
    parser.add_argument("--latest-name", default="1.0")
    parser.add_argument("--min-code", type=int, default=1)
    parser.add_argument("--notes", default="")
    parser.add_argument("--apk", help="file served at the apk_url that /app/version reports")
    options = parser.parse_args()
    global DB
    DB = College(json.loads(Path(options.data).read_text(encoding="utf-8")), options)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    options.port, options.apk_name = server.server_address[1], f"app-{options.latest_name}.apk"
    print(f"PORT {options.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
