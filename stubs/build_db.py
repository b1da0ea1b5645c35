"""Builds the app's bundled database src/main/assets/agenda.sqlite from src/main/assets/agenda.sql.

Stands in for the iPhone back office that produced the Core Data SQLite file the app ships and
downloads. Usage: python3 stubs/build_db.py [output.sqlite [extra.sql ...]]
The extra SQL files run after agenda.sql on the same connection (the server adds server_extra.sql).
"""
import os
import sqlite3
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SQL = os.path.join(ROOT, 'src', 'main', 'assets', 'agenda.sql')
ASSET = os.path.join(ROOT, 'src', 'main', 'assets', 'agenda.sqlite')


def build(path, extra=()):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    for name in (SQL,) + tuple(extra):
        with open(name, encoding='utf-8') as f:
            db.executescript(f.read())
    db.commit()
    db.close()


if __name__ == '__main__':
    build(sys.argv[1] if len(sys.argv) > 1 else ASSET, sys.argv[2:])
