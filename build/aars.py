#!/usr/bin/env python3
"""Puts the AARs' classes into the build, and makes the libraries' R classes from their R.txt with real ids.

Maven puts no AAR on a class path: each AAR's classes.jar is unpacked into the classes folder. An AAR's R.txt holds 0x0 placeholders; RecyclerView and ViewPager2 read their R at run time and a 0x0 id
breaks them. Each (type, name) gets one id across all libraries, as in a merged app; styleable arrays get
the ids of the attrs their index entries name. Usage: aars.py <folder of .aar files> <classes folder> <R source folder>
"""
import io, os, re, sys, zipfile

src, classes, out = sys.argv[1:4]
TYPES = ['attr', 'id', 'style', 'string', 'dimen', 'color', 'drawable', 'layout', 'integer', 'bool', 'anim',
         'animator', 'interpolator', 'xml', 'raw', 'plurals', 'array', 'fraction', 'menu', 'font', 'mipmap', 'transition']
ids = {}


def rid(kind, name):
    key = (kind, name)
    if key not in ids:
        t = TYPES.index(kind) + 1 if kind in TYPES else len(TYPES) + 1
        ids[key] = 0x7f000000 | (t << 16) | sum(1 for k in ids if k[0] == kind)
    return ids[key]


for aar in sorted(f for f in os.listdir(src) if f.endswith('.aar')):
    with zipfile.ZipFile(os.path.join(src, aar)) as z:
        names = z.namelist()
        if 'classes.jar' in names:
            zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))).extractall(classes)
        if 'R.txt' not in names:
            continue
        rtxt = z.read('R.txt').decode('utf-8').splitlines()
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8')).group(1)
    fields, arrays, index = {}, {}, {}
    for line in rtxt:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        jtype, kind, name, value = parts
        if jtype == 'int[]':
            arrays[name] = [v.strip() for v in value.strip().strip('{}').split(',') if v.strip()]
        elif kind == 'styleable':
            index[name] = int(value)
            fields.setdefault('styleable', []).append(f'public static final int {name} = {int(value)};')
        else:
            fields.setdefault(kind, []).append(f'public static final int {name} = 0x{rid(kind, name):08x};')
    for name, values in arrays.items():
        for entry, i in index.items():
            if entry.startswith(name + '_') and i < len(values) and values[i] in ('0x0', '0'):
                attr = entry[len(name) + 1:]
                if not attr.startswith('android_'):
                    values[i] = f'0x{rid("attr", attr):08x}'
        fields.setdefault('styleable', []).insert(0, f'public static final int[] {name} = {{ {", ".join(values)} }};')
    folder = os.path.join(out, *pkg.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
        f.write(f'package {pkg};\n\npublic final class R {{\n')
        for kind, lines in fields.items():
            f.write(f'  public static final class {kind} {{\n' + ''.join(f'    {l}\n' for l in lines) + '  }\n')
        f.write('}\n')
