#!/usr/bin/env python3
"""Replacement for the IPTV middleware and the other hosts the Android client talks to.

The real middleware can't be had here; this is written only from what the client sends and
parses (the client sources). The client reaches it as an HTTP proxy
(http.proxyHost/http.proxyPort), so request lines carry absolute URLs; origin-form paths work
too. https comes as CONNECT (https.proxyHost/https.proxyPort); the tunnel speaks TLS with cert.pem,
the replacement server's own test certificate and key (the test JVM trusts it by truststore.p12).
It serves ajax.php?page=..., the stats host (stat.php, syslog.php, the /login message stream),
images, push and market info, the payment page and small HLS streams, computed from in-memory
state seeded from data.json. Usage: python3 server.py [--port 8089]
"""
import argparse, hashlib, json, math, os, random, re, secrets, ssl, struct, threading, time, zlib
import urllib.parse
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json'), encoding='utf-8') as fh:
	D = json.load(fh)
LOCK = threading.RLock()
ACC = {a['ls']: a for a in D['accounts']}
DEV = D['devices']   # key -> {ls, id, name[, exp, time]}; key = MAC, or 'sid:<session_id>' for phones
CODES, SMS, TOKENS, TRIALS, KICKED = D['codes'], {}, {}, {}, set()   # TRIALS: serial -> time of its next trial
PK = {p['id']: p for p in D['packets']}
CH = D['channels']
CHI = {c['id']: c for c in CH}
FI = {f['id']: f for f in D['films']}
EP = {e: f for f in D['films'] for s in f.get('seasons', []) for e in s[1]}   # episode id -> serial
CIN = {c['id']: c for c in D['cinemas']}
SONGS = {s[0]: s for m in D['musicians'] for s in m['songs']}
LANG = D['lang_list']
SEQ = [int(max(d['id'] for d in DEV.values())), 1000]   # last device id, last message/category id
SEG, STREAM = 6, 'stream.example'
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'cert.pem'))


def J(o):
	return json.dumps(o, ensure_ascii=False, separators=(',', ':'))


def dt(t):   # DT: yyyy-MM-dd-HH-mm-ss
	return t.strftime('%Y-%m-%d-%H-%M-%S')


def nid(i):
	SEQ[i] += 1
	return str(SEQ[i])


def tr(v, lang):   # {lang: text} -> text
	return v.get(lang) or v['ru']


def unq(s):
	return urllib.parse.unquote_to_bytes(s.replace('+', ' ').encode('latin-1', 'replace')).decode('utf-8', 'replace')


def parse_q(query):   # lenient: empty pairs skipped, the last duplicate wins
	return {unq(k): unq(v) for k, _, v in (p.partition('=') for p in query.split('&') if p)}


def log(s):
	print('%s %s' % (datetime.now().strftime('%H:%M:%S'), s), flush=True)


# ---------------------------------------------------------------- programmes, generated around today
def progs(o, day):
	"""(id, item, start, end) of a channel (title) or cinema (film) on day, back to back from
	midnight; id = <owner id><yyyyMMdd><nn>."""
	if 'films' in o:
		items, k = [(FI[f], math.ceil(FI[f]['dur'] / 300) * 5) for f in o['films']], day.toordinal()
	else:
		items, k = D['themes'][o['theme']], day.toordinal() + int(o['id'])
	s = datetime(day.year, day.month, day.day)
	end, out = s + timedelta(days=1), []
	while s < end:
		x, m = items[(k + len(out)) % len(items)]
		e = min(s + timedelta(minutes=m), end)
		out.append(('%s%s%02d' % (o['id'], day.strftime('%Y%m%d'), len(out)), x, s, e))
		s = e
	return out


def prog_by_id(bid, table):
	try:
		o = table[bid[:-10]]
		return o, progs(o, datetime.strptime(bid[-10:-2], '%Y%m%d').date())[int(bid[-2:])]
	except (KeyError, ValueError, IndexError):
		return None, None


def days(back, fwd):
	t = date.today()
	return [t + timedelta(days=i) for i in range(-back, fwd + 1)]


# ---------------------------------------------------------------- accounts and devices
def find_acc(login, pw=None):
	login = login.lstrip('+')
	return next((a for a in ACC.values() if login and login in (a['login'], a['phone']) and pw in (None, a['password'])), None)


def tv_devs(a):
	return [(k, d) for k, d in DEV.items() if d['ls'] == a['ls'] and not k.startswith('sid:')]


def bind(key, a, name=None):
	old = DEV.get(key) or {}
	DEV[key] = {'ls': a['ls'], 'id': old.get('id') or nid(0), 'name': name or old.get('name') or 'Android TV',
		'time': datetime.now().strftime('%Y-%m-%d %H:%M:%S')}
	return '1'


def bind_checked(key, a, name=None):   # integer answer: 1 bound, 4 device limit, 0 no MAC
	if key in ('', 'sid:'):
		return '0'
	if not key.startswith('sid:') and key not in dict(tv_devs(a)) and len(tv_devs(a)) >= a['maxdev']:
		return '4'
	return bind(key, a, name)


def radii(a):
	return {PK[p]['radius'] for p in a['packets']}


def films_ok(a):
	return 'video' in radii(a)


def sms_check(phone, code, consume=True):
	s = SMS.get(phone)
	if not s or s['tries'] >= 3:
		return 'max' if s else 'wrong'
	if s['code'] != code:
		s['tries'] += 1
		return 'wrong'
	if consume:
		SMS.pop(phone)
	return 'ok'


def new_account(phone, pw):
	a = {'ls': str(max(map(int, ACC)) + 1), 'uid': nid(1), 'login': phone, 'password': pw, 'phone': phone, 'pin': '0000',
		'balance': 0.0, 'packets': [], 'maxdev': 3, 'lang': 'ru'}
	ACC[a['ls']] = a
	return a


# ---------------------------------------------------------------- getallinstart
def settings(r):
	a, s = r.a, [''] * 106
	glob = {'101': int(films_ok(a)), '11': 0, '228': 0}
	glob.update({'c_' + c['id']: 1 for c in D['cinemas'] if c['radius'] in radii(a)})
	pairs = lambda d, sep: ';'.join('%s%s%s' % (k, sep, v) for k, v in d.items())
	s[0], s[1], s[5], s[8] = a.get('parental', '0'), pairs(glob, ':'), '0', pairs(a.get('closed', {}), ':')
	s[10], s[13], s[16] = '1' if a['balance'] < 0 else '0', '2', '0'
	s[17] = '1=1;3=1;8=1;11=1;12=0;14=1;17=1;20=1;21=1;58=1;63=0'
	s[19], s[20], s[26], s[31], s[32] = a.get('udp', '1'), '0', r.d['id'], a.get('simple', '0'), a['uid']
	s[33], s[36], s[43], s[46], s[52], s[56] = a.get('autooff', '0'), r.ip, '1', str(a.get('migration', 1)), '0', '1' if a.get('tester') else '0'
	s[59], s[60], s[64], s[65] = '0' if films_ok(a) else '1', a['ls'], a['login'] or a['phone'], '1'
	s[63] = ''.join('%s:%s]' % kv for kv in a.get('userdata', {}).items()) + 'mydata:%s]' % a.get('mydata', '{}')
	s[70], s[71], s[72], s[81], s[83] = a['lang'], '127.0.0.1/1', '100', 'ethernet', STREAM
	s[86], s[87], s[88], s[90] = pairs(a.get('positions', {}), ':'), '1440', J(D['app']), '1'
	s[92], s[100] = a.get('newyear', ''), J(a.get('cinema_menu', []))   # New Year video IP, server menu items
	s[101], s[102], s[105] = 'ru,ua,en', '2', '0'
	return '|'.join(s)


def startdata(r):
	a, own, ts = r.a, r.a['packets'], 'timeshifting' in radii(r.a)
	col = lambda f: [f(c) for c in CH]
	now = datetime.now()
	il = {'chnums': col(lambda c: c['num']), 'chnames': col(lambda c: c['name']), 'chips': col(lambda c: c['ip']),
		'chisset': col(lambda c: '1' if c['packet'] in own else '0'), 'category0': col(lambda c: c['id']),
		'chprogs': col(lambda c: next(p[1] for p in progs(c, now.date()) if p[2] <= now < p[3])),
		'recflag': col(lambda c: '1' if c['archive'] and ts else '0'), 'recflag2': col(lambda c: '1' if c['archive'] else '0'),
		'trstandart': col(lambda c: '1' if '1020' in c['cats'] else '0'), 'BLOCK_PROG_FF': col(lambda c: '0'),
		'chaspect': col(lambda c: a.get('aspects', {}).get(c['id'], '3')), 'ch_record_day': col(lambda c: str(c['archive'] or 1)),
		'android_images': [], 'android_ch_banners': [], 'filtersplaces': col(lambda c: c['packet']), 'places': D['places'],
		'lastuserprogs2': a.get('lastprogs', []), 'categoryf': a.get('favch', []),
		'allpackets': '|;|'.join('|:'.join([p['id'], p['name'], p['id'], p['note'], p['radius'], str(p['price']), p['main']])
			for p in D['packets'])}
	il.update({'category' + i: [c['id'] for c in CH if i in c['cats']] for i, _ in D['tv_categories']})
	il.update({'categorym_' + m['id']: m['channels'] for m in a.get('mycats', [])})
	idn = lambda L: ['%s::%s' % tuple(x) for x in L]
	menu = {'1': idn(D['film_categories']), '4': idn(D['karaoke_categories']), '8': ['0::Все радио', 'f::Избранное радио'],
		'2': ['a::Все каналы', 'f::Избранное'] + idn(('m_' + m['id'], m['name']) for m in a.get('mycats', [])) + idn(D['tv_categories']),
		'3': ['%s::%s::0::0::0::%s' % (c['id'], c['name'], c['radius']) for c in D['cinemas']]}
	rl = lambda f: ';'.join(f(x) for x in D['radio'])
	radio = {'category0': rl(lambda x: x['id']), 'chnames': rl(lambda x: x['name']), 'chnums': rl(lambda x: x['num']),
		'chips': rl(lambda x: '%s/radio/%s/index.m3u8' % (STREAM, x['id'])), 'cates': '0;f', 'categoryf': ';'.join(a.get('favradio', []))}
	r.d['time'] = now.strftime('%Y-%m-%d %H:%M:%S')
	return {'time': str(int(time.time())), 'iptvlist': [il], 'loadmainmenu': [menu], 'settings': [settings(r)],
		'favoritefilms': [a.get('favfilms', [])], 'lang_list': [LANG], 'radiolist': [radio]}


# ---------------------------------------------------------------- films
def pic(fid, bg=''):
	return 'http://media.example/films/%s%s.jpg' % (bg, fid)


def film_list(r):
	q, a = r.q, r.a
	cat, kw = q.get('parentid', '0'), q.get('keyword', '').strip().lower()
	L = D['films']
	if cat == 'n':
		L = sorted(L, key=lambda f: f['added'])[:10]
	elif cat in ('f', 'u'):
		L = [FI[i] for i in a.get('history' if cat == 'f' else 'favfilms', []) if i in FI]
	elif cat not in ('a', '0', ''):
		L = [f for f in L if cat in f['cats']]
	names = lambda f: ' '.join(f['name'].values())
	field = {'gofilm': names, 'goyear': lambda f: f['year'], 'gostate': lambda f: f['country'], 'goactor': lambda f: f['actors'],
		'goreg': lambda f: f['director']}.get(q.get('moreparam'), lambda f: ' '.join([names(f), f['year'], f['country'], f['actors'], f['director']]))
	L = [f for f in L if kw in field(f).lower() and q.get('lang', f['langs'][0]) in f['langs']]
	key = {'1': lambda f: tr(f['name'], a['lang']).lower().replace('ё', 'е'), '3': lambda f: f['year'],
		'4': lambda f: float(f['rating'].replace(',', '.'))}.get(q.get('order'), lambda f: -f['added'])
	L.sort(key=key, reverse=q.get('desc', '0') == '0')   # desc=0 means descending
	n, p = int(q.get('interval') or 16), int(q.get('pagenum') or 0)
	return films_data(a, L[p * n:(p + 1) * n], len(L))


def films_data(a, L, total):
	col = lambda f: [f(x) for x in L]
	return {'total': str(total), 'id': col(lambda f: f['id']), 'name': col(lambda f: tr(f['name'], a['lang'])),
		'url': col(lambda f: '' if 'seasons' in f else f['id']), 'durration': col(lambda f: str(f.get('dur', 0))),
		'FLM_PIC_S': col(lambda f: pic(f['id'])), 'bgimage': col(lambda f: pic(f['id'], 'bg/')), 'FLM_YEAR': col(lambda f: f['year']),
		'FLM_COUNTRY': col(lambda f: f['country']), 'FLM_QUALITY': col(lambda f: '2' if f['hd'] else '1'),
		'rating': col(lambda f: f['rating']), 'parentc': col(lambda f: locked(a, f)), 'langs': col(lambda f: ':'.join(f['langs'])),
		'trailer': col(lambda f: '/trailer/%s.mp4' % f['id'] if f.get('trailer') else ''), 'description': col(lambda f: {'ru': f['descr']})}


def locked(a, f):
	return a.get('lockedfilms', {}).get(f['id'], str(f.get('parent', 0)))


def rec_film(f, fid=None, name=None, dur=None):
	return {'flm_id': fid or f['id'], 'name': name or f['name'], 'description': {'ru': f['descr']}, 'pic': pic(f['id']),
		'bgimage': pic(f['id'], 'bg/'), 'format': '2' if f['hd'] else '1', 'duration': str(f.get('dur', 0) if dur is None else dur),
		'megogo_id': '0', 'year': f['year'], 'trailer': '', 'country': f['country'], 'parent': str(f.get('parent', 0))}


def film_info(r, f):
	blk = lambda l: dict(name=f['name'].get(l, ''), **{k: f[v] if l == 'ru' else '' for k, v in
		(('actors', 'actors'), ('regiser', 'director'), ('description', 'descr'), ('country', 'country'))})
	num = lambda ru, ua, en, n: {'ru': '%s %d' % (ru, n), 'ua': '%s %d' % (ua, n), 'en': '%s %d' % (en, n)}
	series = [dict(rec_film(f, sid, num('Сезон', 'Сезон', 'Season', n), 0), series=[rec_film(f, e, num('Серия', 'Серія', 'Episode', k),
		f['epdur']) for k, e in enumerate(eps, 1)]) for n, (sid, eps) in enumerate(f.get('seasons', []), 1)]
	rec = [x for x in D['films'] if x is not f and set(x['cats']) & set(f['cats'])][:4]
	return {'filmid': f['id'], 'duration': str(f.get('dur', 0)), 'janr': f['cats'], 'imgurl': pic(f['id']),
		'parentcontroll': locked(r.a, f), 'megogoid': '0', 'year': f['year'], 'sdhd': 'hd' if f['hd'] else 'sd',
		'rating': f['rating'], 'pixrating': 0, 'stud': '', 'ru': blk('ru'), 'ua': blk('ua'), 'en': blk('en'), 'series': series,
		'recomended_ids': ','.join(x['id'] for x in rec), 'recomended_films': [rec_film(x) for x in rec]}


def film_url(r):
	q, a, fid = r.q, r.a, r.q.get('filmid')
	f = FI.get(fid) or EP.get(fid)
	if not f or not films_ok(a):
		return ''
	if q.get('nosave') == '0':   # played from the player: goes to "my films"
		h = a.setdefault('history', [])
		h[:] = [f['id']] + [x for x in h if x != f['id']][:19]
	cur = q.get('setlangi') if q.get('setlangi') in f['langs'] else f['langs'][0]
	return '%s/film/%s/index.m3u8?lang=%s|----|%s|----||----|%s|----|%s' % (STREAM, fid, cur,
		a.get('positions', {}).get(fid, 0), cur, ';'.join('%s:%s' % (l, LANG[l]) for l in f['langs']))


def hidden(fields, quote="'"):
	return '\n'.join('<input type={0}hidden{0} id={0}{1}{0} value={0}{2}{0} />'.format(quote, k, v) for k, v in fields)


def karaoke(r, songs):
	q, kw, parent = r.q, r.q.get('keyword', '').lower(), r.q.get('parentid', '0')
	if songs:
		L = [(s[0], s[1], str(s[2])) for m in D['musicians'] for s in m['songs']
			if parent in ('0', '', m['id']) and kw in (s[1] + ' ' + m['name']).lower()]
	else:
		L = [(m['id'], m['name'], '') for m in D['musicians'] if parent in ('0', '', m['cat']) and kw in m['name'].lower()]
	n, p = int(q.get('interval') or 60), int(q.get('pagenum') or 0)
	pg = L[p * n:(p + 1) * n]
	cols = [('id', 0), ('name', 1)] + [('durration', 2)] * songs
	return hidden([(k, ';'.join(x[i] for x in pg)) for k, i in cols] + [('total', str(len(L)))])


# ---------------------------------------------------------------- EPG, search, reminders, cinemas
def epg_day(r):
	t, (back, fwd) = date.today(), D['epg_days']
	name = lambda d: {-1: 'Вчера', 0: 'Сегодня', 1: 'Завтра'}.get((d - t).days) or d.strftime('%d.%m')
	pv, nx = days(back, -1), days(0, fwd)
	out = {'0': {'prevdays': list(map(str, pv)), 'prevdaynames': list(map(name, pv)), 'nextdays': list(map(str, nx)),
		'nextdaynames': list(map(name, nx))}, 'blockintervals': {}}
	for c in CH:
		p = progs(c, datetime.strptime(r.q.get('date') or str(t), '%Y-%m-%d').date())
		out[c['id']] = {'n': [x[1] for x in p], 'i': [x[0] for x in p], 's': [x[2].strftime('%H:%M') for x in p],
			'e': [x[3].strftime('%H:%M') for x in p], 't': ['0'] * len(p)}
	return out


def day_list(r):
	c = CHI.get(r.q.get('chenelid'))
	p = progs(c, datetime.strptime(r.q.get('pagenom', ''), '%Y-%m-%d').date()) if c else []
	cols = [('progids', 0), ('prognames', 1), ('fprogstart', 2), ('progend', 3)]
	return hidden([(n, ';'.join(dt(x[i]) if i > 1 else x[i] for x in p)) for n, i in cols] + [('progflags', ';'.join('0' * len(p)))])


def search(r):
	kw = r.q.get('multikeyword', '').strip().lower()
	res = {'chens': [], 'nowprogs': [], 'recprogs': [], 'futprogs': [], 'films': []}
	now = datetime.now()
	for c in CH if kw else []:
		if kw in c['name'].lower():
			res['chens'].append('=:='.join([c['id'], c['num'], c['name']]))
		for bid, title, s, e in (x for d in days(min(D['epg_days'][0], c['archive']), D['epg_days'][1]) for x in progs(c, d)):
			k = 'recprogs' if e <= now else 'nowprogs' if s <= now else 'futprogs'
			if kw in title.lower() and (k != 'recprogs' or c['archive']):
				res[k].append('=:='.join([bid, title, c['name'], dt(s), dt(e), c['id']]))
	start = lambda x: x.split('=:=')[3]
	res['recprogs'], res['futprogs'] = sorted(res['recprogs'], key=start)[-20:], sorted(res['futprogs'], key=start)[:20]
	res['films'] = ['=:='.join([f['id'], tr(f['name'], r.a['lang']), pic(f['id']), str(f.get('dur', 0))]) for f in D['films']
		if kw and kw in ' '.join(list(f['name'].values()) + [f['actors'], f['director']]).lower()]
	return res


def reminders(r):
	a, now, rows = r.a, datetime.now(), []
	for key, table, t in (('naps', CHI, 'p'), ('cinnaps', CIN, 'k')):   # a cinema's item is its film
		for bid in list(a.get(key, [])):
			c, p = prog_by_id(bid, table)
			if p and p[2] >= now:
				rows.append((c['id'], bid, p[1]['name']['ru'] if t == 'k' else p[1], c['name'], dt(p[2]), t))
			else:
				a[key].remove(bid)
	rows.sort(key=lambda x: x[4])
	names = ['nap_chenid', 'nap_epg_id', 'nap_epgtitle', 'nap_chname', 'nap_start', 'nap_type']
	return hidden([(n, ';'.join(x[i] for x in rows)) for i, n in enumerate(names)], '"')


def remind(r, table, key):
	q, naps = r.q, r.a.setdefault(key, [])
	o, p = prog_by_id(q.get('addelfut', ''), table)
	if not p:
		return '0'
	ids = {x[0] for d in days(0, D['epg_days'][1]) for x in progs(o, d) if x[1] == p[1]} if q.get('flagg') == '1' else {p[0]}
	naps[:] = [x for x in naps if x not in ids] if q.get('arg_delete') == '1' else naps + sorted(ids - set(naps))
	return '1'


def cinema_schedule(r):
	out = {'user_naps_k': r.a.get('cinnaps', [])}
	for c in D['cinemas']:
		p = [x for d in days(1, 1) for x in progs(c, d)]
		out.update({k + c['id']: ';'.join(v) for k, v in {'transname_k': [x[1]['name']['ru'] for x in p],
			'transip_k': ['127.2.0.' + c['id']] * len(p), 'start_k': [x[2].strftime('%Y:%m:%d') for x in p],
			'secstart_k': [x[2].strftime('%H:%M:%S') for x in p], 'transid_k': [x[0] for x in p],
			'tranfilmid_k': [x[1]['id'] for x in p], 'parents_k': ['0'] * len(p)}.items()})
	return out


# ---------------------------------------------------------------- channels
def tv_link(r, shift):
	"""Maps newchip back to a channel, undoing the client's +0/+16/+32 on the second octet."""
	ip = r.q.get('newchip', '').split(':')[0].split('.')
	for delta, qual in ((0, 'hd'), (16, 'ld'), (32, 'sd')):
		cand = '.'.join(ip[:1] + [str(int(ip[1]) - delta)] + ip[2:]) if len(ip) == 4 and ip[1].isdigit() else ''
		c = next((c for c in CH if c['ip'].split(':')[0] == cand), None)
		if c and c['packet'] in r.a['packets'] and not shift:
			return {'url': 'http://%s/ch%s/index.m3u8?q=%s' % (STREAM, c['id'], qual)}
		if c and c['packet'] in r.a['packets'] and c['archive'] and 'timeshifting' in radii(r.a):
			return {'url': 'http://%s/ch%s/timeshift.m3u8?shift=0' % (STREAM, c['id'])}
	return {'url': ''}


def toggle(lst, v, on=None):
	if v in lst and on is not True:
		lst.remove(v)
	elif v not in lst and on is not False:
		lst.append(v)
	return '1'


# ---------------------------------------------------------------- subscriptions, devices, user data
def packets(r):
	col = lambda f: [f(p) for p in D['packets']]
	return {'packid': col(lambda p: p['id']), 'packname': col(lambda p: p['name']), 'packnote': col(lambda p: p['note']),
		'packprice': col(lambda p: str(p['price'])), 'radiusname': col(lambda p: p['radius']),
		'countchannels': col(lambda p: str(sum(c['packet'] == p['id'] for c in CH))), 'isMainPacket': col(lambda p: p['main']),
		'packflag': col(lambda p: '1' if p['id'] in r.a['packets'] else '0'), 'freeornot': col(lambda p: '0'),
		'endnextmonthes': col(lambda p: '0'), 'datemainstart': col(lambda p: '')}


def subscribe(r):
	"""pinkodeask: echoes valflag when done, 0 on a wrong PIN, a reason otherwise."""
	a, v, p = r.a, r.q.get('valflag'), PK.get(r.q.get('packid'))
	if r.q.get('pincode') != a['pin']:
		return '0'
	if not p or v not in ('1', '2'):
		return 'no_packet'
	if v == '2':
		return 'cannot' if p['id'] not in a['packets'] or p['main'] == '1' else a['packets'].remove(p['id']) or '2'
	if p['id'] in a['packets'] or a['balance'] < p['price']:
		return 'already' if p['id'] in a['packets'] else 'no_money'
	a['balance'] -= p['price']
	a['packets'].append(p['id'])
	a.setdefault('messages', []).append({'id': nid(1), 'title': 'Подписка', 'extra': '2',
		'text': 'Подписка «%s» подключена. Списано %s грн.' % (p['name'], p['price'])})
	return '1'


def devices(r):   # left-padded: the client drops bodies under 10 characters
	return J([{'TVAL_ID': d['id'], 'TVAL_MAC_ADDR': k, 'TVAL_MAC_ADDR_2': '', 'STB_NAME': 'AndroidTV', 'PRISTAVKA_NAME': d['name'],
		'TIMETO': d.get('time', '')} for k, d in tv_devs(r.a)]).rjust(10)


def del_device(r):
	if r.q.get('password') != r.a['password'] or r.q.get('activemac') not in dict(tv_devs(r.a)):
		return '8'
	if r.a['balance'] < 0:
		return '6'
	KICKED.add(DEV.pop(r.q['activemac'])['id'])
	return '1'


def user_cat(r):
	cats, cid, name = r.a.setdefault('mycats', []), r.q.get('categoryid', '0'), r.q.get('newmycatname', '')
	if cid == '0':
		cid = nid(1)
		cats.append({'id': cid, 'name': name, 'channels': []})
	for m in cats:
		m['name'] = name if m['id'] == cid else m['name']
	return cid


def cat_channel(r):
	cid = re.sub('^m_', '', r.q.get('mycategoryid', ''))
	m = next((m for m in r.a.get('mycats', []) if m['id'] == cid), None)
	return toggle(m['channels'], r.q.get('chanelid', '')) if m else '0'


def save_user_data(r):
	a = r.a
	for k, v in r.q.items():
		if k == 'mydata':
			a['mydata'] = v
		elif k == 'langds':
			a['lang'] = v if v in ('ru', 'ua', 'en') else 'ru'
		elif k in ('player_id', 'showallchannels', 'usePaddings', 'showmegogo', 'showtimeshiftfilms'):
			a.setdefault('userdata', {})[k] = v
	return '1'


def save_zap(r):
	q, L = r.q, r.a.setdefault('lastprogs', [])
	x = {'CH_ID': q.get('canalid', ''), 'FINALDATE': q.get('gototime', ''), 'NAPNAME': q.get('playprogname', '')}
	L[:] = [x] + [y for y in L if y['CH_ID'] != x['CH_ID'] or y['FINALDATE'] != x['FINALDATE']][:9]
	return '1'


def marquee(r):
	low = ' Баланс: %.2f грн. Пополните счёт.' % r.a['balance'] if r.a['balance'] < 50 else ''
	return {'message': D['marquee'] + low, 'window_html': r.a.get('window_html', ''), 'base_url': 'http://tv.provider.example/', 'shows_seconds': 0,
		'restart_interval': 0, 'seconds': 0, 'sessionlife': 0}


def mark_read(r):
	for m in r.a.get('messages', []):
		m['read'] = m.get('read') or m['id'] in r.q.get('messids', '').split(',')
	return '1'


def setter(key, param, default):
	return lambda r: r.a.__setitem__(key, r.q.get(param, default)) or '1'


def pinned(f, param='pincode'):
	return lambda r: f(r) if r.q.get(param) == r.a['pin'] else '0'


# ---------------------------------------------------------------- sign-in and registration
def sid():
	return secrets.token_hex(8)


def auth_tv(r):
	"""avtoregister: login+password, login by SMS code (kode), or a move/migration (activemac)."""
	q = r.q
	if 'kode' in q:
		res = sms_check(q.get('login', '').lstrip('+'), q['kode'])
		if res != 'ok':
			return '-2' if res == 'max' else '-1'
	a, box = find_acc(q.get('login', ''), None if 'kode' in q else q.get('passw', '')), DEV.get(q.get('activemac', ''))
	if a and box and 'svoemesto' not in q and ACC[box['ls']]['balance'] < 0:   # a move off an account in debt
		return '6'
	return bind_checked(q.get('activemac') or r.key, a) if a else '8'


def auth_phone(r):
	a = find_acc(r.q.get('loginphone', ''), r.q.get('passw', ''))
	s = sid() if a else ''
	if a:
		bind('sid:' + s, a, 'Телефон')
	return J({'result': 1 if a else 12, 'seconds': 0, 'status': 'ok' if a else 'not_found', 'session_id': s,
		'login': a['phone'] or a['login'] if a else '', 'randkey': '', 'lsinfo': a['ls'] if a else ''})


def try_free(r):
	"""A trial session: while it runs (macaddr nullpacked) its seconds left, 0 once when it is over (the
	session ends); a device's next trial trial_pause seconds after its last one ended, seconds < 0 till then."""
	d, a, serial = DEV.get(r.key), next(a for a in ACC.values() if a.get('trial')), r.q.get('serialnum')
	if r.q.get('macaddr') == 'nullpacked' and d and d.get('exp'):
		left = max(0, int(d['exp'] - time.time()))
		if not left:
			DEV.pop(r.key)
		return J({'result': 0, 'seconds': left, 'session_id': r.key[4:]})
	if TRIALS.get(serial, 0) > time.time():
		return J({'result': 0, 'seconds': -math.ceil(TRIALS[serial] - time.time()), 'session_id': ''})
	s = sid()
	bind('sid:' + s, a, 'Пробный период')
	DEV['sid:' + s]['exp'] = time.time() + a['trial']
	TRIALS[serial] = DEV['sid:' + s]['exp'] + a['trial_pause']
	return J({'result': 0, 'seconds': a['trial'], 'session_id': s})


def remind_later(r):
	"""pozje: the first "later" starts 14 days to migrate (2), later ones tell the days left (1|N), 0 when over."""
	a = r.a
	if 'migrate_by' not in a:
		a['migrate_by'] = date.today() + timedelta(days=14)
		return '2'
	left = (a['migrate_by'] - date.today()).days
	return '1|%d' % left if left > 0 else '0'


def migrate(r):   # create11techline: the account's own password moves it over; no more migration dialog
	if (r.a['login'], r.a['password']) != (r.q.get('login'), r.q.get('passw')):
		return '0'
	r.a['migration'] = 1
	return '1'


def prelogin(r):
	phone = r.q.get('loginphone', '').lstrip('+')
	a = find_acc(phone)
	return J({'status': 'ok' if a else 'phone_not_found', 'login': phone, 'tech': '1', 'type': '', 'session_id': sid()})


def send_sms(r):
	phone, old = r.q.get('telephone', '').lstrip('+'), SMS.get(r.q.get('telephone', '').lstrip('+'))
	if not phone.isdigit():
		return J({'status': 'wrong_format', 'login': phone})
	again = bool(old and time.time() - old['at'] < 60)
	if not again:
		SMS[phone] = {'code': '%04d' % random.randrange(10000), 'tries': 0, 'at': time.time()}
		log('SMS to +%s: code %s' % (phone, SMS[phone]['code']))
	return J({'status': 'sms_send', 'login': phone, 'phoneanswer': '1' if find_acc(phone) else '',
		'allready_exist': '1' if again else '0', 'session_id': r.q.get('session_id') or sid()})


def by_code(r, phone_key, ok, fail):
	"""Checks the SMS code of phone (param phone_key) and calls ok(phone) or fail(reason)."""
	phone = r.q.get(phone_key, '').lstrip('+')
	res = sms_check(phone, r.q.get('kode', ''))
	return ok(phone) if res == 'ok' else fail(res)


def session_for(r, a):
	s = r.q.get('session_id') or sid()
	bind('sid:' + s, a, 'Телефон')
	return J({'status': 'ok', 'session_id': s, 'login': a['phone']})


def register_phone(r):
	if find_acc(r.q.get('phone', '')):
		return J({'status': 'text_phone_exist'})
	return by_code(r, 'phone', lambda ph: session_for(r, new_account(ph, r.q.get('passw', ''))),
		lambda res: J({'status': 'max_try_limit' if res == 'max' else 'wrong_code'}))


def code_login_phone(r):
	return by_code(r, 'phone', lambda ph: session_for(r, find_acc(ph)) if find_acc(ph) else J({'status': 'not_exist'}),
		lambda res: '-2' if res == 'max' else J({'status': 'error', 'result': 'wrong_code'}))


def register_tv(r):
	return by_code(r, 'telephone', lambda ph: bind_checked(r.key, find_acc(ph) or new_account(ph, r.q['kode'])),
		lambda res: '-2' if res == 'max' else '-1')


def get_promo(r):
	if len(tv_devs(r.a)) >= r.a['maxdev']:
		return '0'
	code = secrets.token_hex(3)
	CODES[code] = r.a['ls']
	return code


def register_promo(r):
	code = r.q.get('promo_code', '')
	res = bind_checked(r.key, ACC[CODES[code]]) if code in CODES else '2'
	if res == '1':   # a code is good for one device
		CODES.pop(code)
	return res


# ---------------------------------------------------------------- page table: name -> (handler, needs an account)
P = {}


def pages(names, fn, auth=True):
	P.update({n: (fn, auth) for n in names.split()})


pages('getallinstart', lambda r: J(startdata(r)))
pages('getlanguage', lambda r: J({'lang_list': [LANG]}), False)
pages('updateprogs', lambda r: '0|0|0|0|' + dt(datetime.now()), False)
pages('avtoregister', auth_tv, False)
pages('newpcavtorization', auth_phone, False)
pages('tryfree', try_free, False)
pages('tryfreeend unregistermac exit', lambda r: '1' if DEV.pop(r.key, None) else '0', False)
pages('getpromo', get_promo)
pages('registerpromo', register_promo, False)
pages('prelogin', prelogin, False)
pages('sendsms', send_sms, False)
pages('proverka_sms', lambda r: 'ok' if sms_check(r.q.get('telephone', '').lstrip('+'), r.q.get('pincode'), False) == 'ok' else 'no', False)
pages('new_ls_pctv_phone', register_phone, False)
pages('newavtoregister', register_tv, False)
pages('phone_kode_enter', code_login_phone, False)
pages('create11techline', migrate)
pages('pozje', remind_later)
pages('clearcash report', lambda r: '1')
pages('getmykey', lambda r: '1' if r.a else '0:500:', False)
pages('updateallprogs', lambda r: J(epg_day(r)))
pages('iptvlist', day_list)
pages('gettemptvlink', lambda r: J(tv_link(r, False)))
pages('shifttempplay2', lambda r: J(tv_link(r, True)))
pages('getdomnetlist', lambda r: J({k: [[c['id'], c['num'], c['name']] for c in CH if ('1020' in c['cats']) == (k == 'hd')] for k in ('sd', 'hd')}))
pages('film', lambda r: J(film_list(r)))
pages('fulldescr', lambda r: J(film_info(r, FI[r.q['film_id']])) if r.q.get('film_id') in FI else 'film not found')
pages('geturl', lambda r: film_url(r) if 'filmid' in r.q else '%s/song/%s/index.m3u8|----|0' % (STREAM, r.q['songid'])
	if r.q.get('songid') in SONGS else '')
pages('newgetvodhashurl', lambda r: 'http://%s/%s/index.m3u8%s' % (STREAM, re.sub(r'\.mp4$', '', r.q.get('lastlink', '')),
	'' if r.q.get('second', '0') == '0' else '?start=' + r.q['second']))
pages('addfilmtofavorites', lambda r: toggle(r.a.setdefault('favfilms', []), r.q.get('filmid'), True))
pages('delfilmtofavorites', lambda r: toggle(r.a.setdefault('favfilms', []), r.q.get('filmid'), False))
pages('addfilmtoparent', lambda r: r.a.setdefault('lockedfilms', {}).__setitem__(r.q.get('filmid'), r.q.get('actionflag', '0')) or '1')
pages('multisearch', lambda r: J(search(r)))
pages('pesn', lambda r: karaoke(r, True))
pages('sing', lambda r: karaoke(r, False))
pages('updateprograms', lambda r: J(cinema_schedule(r)))
pages('getcinemahash', lambda r: '%s/cinema/%s/index.m3u8' % (STREAM, r.q['kinozalid'])
	if r.q.get('kinozalid') in CIN and CIN[r.q['kinozalid']]['radius'] in radii(r.a) | {''} else '')
pages('addelfutrec2', lambda r: remind(r, CIN, 'cinnaps'))
pages('addelfutrec', lambda r: remind(r, CHI, 'naps'))
pages('napominaniya', reminders)
pages('readmessages', mark_read)
pages('getmarque', lambda r: J(marquee(r)))
pages('showuserpackets', lambda r: J(packets(r)))
pages('pinkodeask', subscribe)
pages('askforpin', pinned(lambda r: '1'))
pages('chengeparent', pinned(setter('parental', 'parentcontrol', '0')))
pages('chengeclosed', pinned(lambda r: r.a.setdefault('closed', {}).__setitem__(
	r.q.get('uslugatype', '') + '_' + r.q.get('usluid', ''), r.q.get('newclosed', '1')) or '1'))
pages('chengepassword', pinned(setter('pin', 'pin2', '0000'), 'pin1'))
pages('managedevice', devices)
pages('delstb', del_device)
pages('addfuturedchanel', lambda r: toggle(r.a.setdefault('favch', []), r.q.get('chanelid', '')))
pages('addfuturedradio', lambda r: toggle(r.a.setdefault('favradio', []), r.q.get('radioid', '')))
pages('editmycategory', user_cat)
pages('delmycategory', lambda r: r.a.__setitem__('mycats', [m for m in r.a.get('mycats', []) if m['id'] != r.q.get('delcategoryid')]) or '1')
pages('myaddfuturedchanel', cat_channel)
pages('showusercategorys', lambda r: J(r.a.get('mycats', [])))
pages('saveuserdata', save_user_data)
pages('changeinterfase', setter('simple', 'parentcontrol', '0'))
pages('savehttpudp', setter('udp', 'tv_changehttpudp', '1'))
pages('updateautooff', setter('autooff', 'newlevel', '0'))
pages('saveaspect', lambda r: r.a.setdefault('aspects', {}).__setitem__(r.q.get('chennid'), r.q.get('newmode', '3')) or '1')
pages('addnewzapnap', save_zap)
pages('uskportaldostup', lambda r: '%s-|-%d-|-%.2f' % (r.a['ls'], r.a['balance'] >= 0, r.a['balance']))
pages('cardpopln', lambda r: 'http://pay.example/card?ls=' + r.a['ls'])


class Req:
	def __init__(self, q, ip):
		self.q, self.ip = q, ip
		self.key = 'sid:' + q.get('session_id', '') if q.get('agent') == 'phone' else q.get('macaddr', '')
		d = DEV.get(self.key)
		self.d = d if d and d.get('exp', time.time() + 1) > time.time() else None   # a phone trial ends
		self.a = ACC[d['ls']] if self.d else None


def middleware(q, ip):
	f, auth = P.get(q.get('page'), (None, False))
	r = Req(q, ip)
	return 'unknown page' if not f else '0:500' if auth and not r.a else f(r)


def stats(path, q):
	if q.get('page') == 'getreclama':
		return 'http://media.example/banners/main1280.jpg'
	d = DEV.get(q.get('macaddr', ''))
	a = ACC[d['ls']] if d else find_acc(q.get('macaddr', ''))
	if q.get('page') == 'stopfilm' and a and q.get('lastfilmid'):   # resume position; 0 = watched to the end
		pos, t = a.setdefault('positions', {}), q.get('lasttime', '0')
		pos.update({q['lastfilmid']: t}) if t.isdigit() and int(t) else pos.pop(q['lastfilmid'], None)
	return '1'


def pay_page(path, q):
	"""Card payment page; paying is the bank's, which isn't here, so it never succeeds."""
	a = ACC.get(q.get('ls', ''))
	if not a:
		return 'Лицевой счёт не найден.'
	body = ('<p>Банк не ответил. Платёж на %s грн не проведён, баланс не изменился.</p>' % q.get('sum', '0')
		if path.endswith('/pay') else '<form action="/pay"><input type="hidden" name="ls" value="%s">Сумма: '
		'<input name="sum" value="100"> <input type="submit" value="Оплатить"></form>' % a['ls'])
	return ('<html><head><meta charset="utf-8"><title>Оплата</title></head><body><h3>Лицевой счёт %s</h3><p>Баланс: %.2f грн</p>%s'
		'<p><button onclick="javaint.closePayment()">Закрыть</button></p></body></html>' % (a['ls'], a['balance'], body))


# ---------------------------------------------------------------- images and streams
def png(path):
	"""Solid-colour PNG, colour from the path; the speed-test image is big and uncompressed."""
	w, h, level = (1024, 1024, 0) if 'testping' in path else (320, 180, 9) if path.endswith('.jpg') else (96, 96, 9)
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress((b'\0' + hashlib.md5(path.encode()).digest()[:3] * w) * h, level)) + chunk(b'IEND', b''))


def ts_packet(pid, section=b''):   # 188 bytes; with a section: PSI packet, else a null packet
	if section:
		c = 0xFFFFFFFF   # MPEG-2 CRC32
		for b in section:
			c ^= b << 24
			for _ in range(8):
				c = ((c << 1) ^ 0x04C11DB7 if c & 0x80000000 else c << 1) & 0xFFFFFFFF
		section = b'\0' + section + struct.pack('>I', c)
	return (b'\x47' + struct.pack('>H', pid | (0x4000 if section else 0)) + b'\x10' + section).ljust(188, b'\xff')


def pes_packet(pid, sid, es):   # 188 bytes: a PES packet (PTS 0) holding the start of an elementary stream
	return (b'\x47' + struct.pack('>H', pid | 0x4000) + b'\x10' + b'\0\0\1' + bytes([sid]) + bytes.fromhex('00008080052100010001') + es).ljust(188, b'\xff')


# PAT (program 1 -> PMT on pid 0x1000), PMT (one H.264 stream on pid 0x100), three null packets
PAT = ts_packet(0, bytes.fromhex('00b00d0001c100000001f000'))
TS = PAT + ts_packet(0x1000, bytes.fromhex('02b0120001c10000e100f0001be100f000')) + ts_packet(0x1FFF) * 3
# a live channel's renditions: the video with its SPS (320x192) and PPS; one MPEG audio frame header
TSV = TS[:376] + pes_packet(0x100, 0xE0, bytes.fromhex('00000001 6742c01eda050664 00000001 68ce3880 00000001 09f0'))
TSA = PAT + ts_packet(0x1000, bytes.fromhex('02b0120001c10000e101f00003e101f000')) + pes_packet(0x101, 0xC0, bytes.fromhex('fffb9064'))


def hls(path, q):
	"""VOD playlists for film/<id>, song/<id>, trailer/<id>; a live window for anything else, for a
	channel with audio languages a master playlist of its video and one audio rendition each, and none
	for a channel whose stream is missing or a cinema menu item's unknown cinema (None: not found)."""
	if CHI.get(path.strip('/').split('/')[0][2:], {}).get('nostream') or path.endswith('cinema.m3u8') and q.get('kinozalid') not in CIN:
		return None, 'text/plain'
	if path.endswith('.ts'):
		return {'v': TSV, 'a': TSA}.get(path.rsplit('/', 1)[-1][0], TS), 'video/mp2t'
	p = path.strip('/').split('/') + ['', '']
	total = {'film': lambda i: FI[i]['dur'] if i in FI else EP[i]['epdur'], 'song': lambda i: SONGS[i][2],
		'trailer': lambda i: 90}.get(p[0], lambda i: 0)
	try:
		total = total(p[1])
	except KeyError:
		total = 0
	out = ['#EXTM3U', '#EXT-X-VERSION:3']
	if total:
		out += ['#EXT-X-TARGETDURATION:10', '#EXT-X-MEDIA-SEQUENCE:0', '#EXT-X-PLAYLIST-TYPE:VOD']
		for i in range(math.ceil(total / 10)):
			out += ['#EXTINF:%.1f,' % min(10, total - i * 10), 'seg%d.ts' % i]
		out.append('#EXT-X-ENDLIST')
	elif CHI.get(p[0][2:], {}).get('audio') and p[1] in ('index.m3u8', 'timeshift.m3u8'):
		sq = '?shift=' + q['shift'] if 'shift' in q else ''
		out += ['#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="%s",LANGUAGE="%s",AUTOSELECT=YES,URI="audio_%s.m3u8%s"' % (l, l, l, sq)
			for l in CHI[p[0][2:]]['audio']] + ['#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO="a"', 'video.m3u8' + sq]
	else:
		seq = int((time.time() - int(q.get('shift', '0') if q.get('shift', '').isdigit() else 0)) // SEG) - 3
		out += ['#EXT-X-TARGETDURATION:%d' % SEG, '#EXT-X-MEDIA-SEQUENCE:%d' % seq]
		for i in range(seq, seq + 3):
			out += ['#EXTINF:%.1f,' % SEG, '%s%d.ts' % ({'video': 'v', 'audio': 'a'}.get(p[1][:5], 'seg'), i)]
	return '\n'.join(out).encode(), 'application/vnd.apple.mpegurl'


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.0'

	def parse_request(self):   # raw spaces and UTF-8 in the target (a byte 0xa0 splits as space): method = first word, version = last
		w = self.raw_requestline.decode('latin-1').rstrip('\r\n').split(' ')
		if len(w) >= 3:
			t = ''.join(c if c < '\x80' else '%%%02X' % ord(c) for c in '%20'.join(w[1:-1]))
			self.raw_requestline = ('%s %s %s\r\n' % (w[0], t, w[-1])).encode('latin-1')
		return super().parse_request()

	def log_message(self, fmt, *args):
		pass

	def do_CONNECT(self):   # an https tunnel: TLS on it, then its requests served as plain ones
		self.send_response(200)
		self.end_headers()
		log('CONNECT %s' % self.path)
		Handler(TLS.wrap_socket(self.connection, server_side=True), self.client_address, self.server)

	def do_GET(self):
		u = urllib.parse.urlsplit(self.path)
		host, path, q = (u.netloc or self.headers.get('Host', '')).split(':')[0].lower(), u.path, parse_q(u.query)
		if path.endswith('/login') and 'tvalid' in q:
			return self.messages(q['tvalid'])
		ctype = 'text/plain; charset=utf-8'
		try:
			if host == STREAM or path.endswith(('.m3u8', '.ts')):
				body, ctype = hls(path, q)
			elif path.endswith(('.png', '.jpg', '.jpeg', '.gif')):
				body, ctype = png(path), 'image/png'
			elif path.endswith('.apk'):   # the update: an empty zip; installing it is the device's
				body, ctype = b'PK\x05\x06' + bytes(18), 'application/vnd.android.package-archive'
			else:
				with LOCK:
					if path.endswith('ajax.php'):
						body = middleware(q, self.client_address[0])
					elif path.endswith(('stat.php', 'syslog.php')):
						body = stats(path, q)
					elif path.endswith('ios-set-user'):
						body = TOKENS.__setitem__(q.get('login', ''), q.get('token', '')) or '1'
					elif path.endswith('get-info-package'):
						body = J(dict(D['app'], packege=q.get('package', '')))
					elif host == 'pay.example':
						body, ctype = pay_page(path, q), 'text/html; charset=utf-8'
					else:
						body = 'unknown request'
		except Exception as e:   # errors go in the body; the status stays 200
			body = 'error: %r' % e
		body = body.encode('utf-8') if isinstance(body, str) else body
		self.send_response(200 if body is not None else 404)
		body = body or b''
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)
		log('%s %s -> %d bytes' % (self.command, unq(self.path if u.netloc else host + self.path), len(body)))

	def messages(self, tvalid):
		"""/login?tvalid=: one 'data:' line per unread message of the device's account, kept open
		with comment lines; isset_login when the device was removed from another device."""
		log('%s %s -> message stream' % (self.command, self.path))
		self.send_response(200)
		self.send_header('Content-Type', 'text/event-stream; charset=utf-8')
		self.end_headers()
		sent, seen, last = set(), None, 0.0
		try:
			while True:
				lines = []
				with LOCK:
					d = next((d for d in DEV.values() if tvalid.startswith(d['id'])), None)
					seen = d['id'] if d else seen
					for m in ACC[d['ls']].get('messages', []) if d else []:
						if not m.get('read') and m['id'] not in sent:
							sent.add(m['id'])
							args = [m['id'], m['title'], m['text'], m['extra']] + [m[k] for k in ('radius',) if m.get(k)]
							lines.append({'message': 'newmessagecome(%s)' % J(args), 'name': 'msg'})
					if not d and seen in KICKED:
						lines.append({'message': 'isset_login', 'name': 'sys'})
				for m in lines:
					self.wfile.write(('data:%s\n' % J(m)).encode('utf-8'))
				if time.time() - last > 20:
					self.wfile.write(b': keep-alive\n')
					last = time.time()
				self.wfile.flush()
				if seen and not d:
					return
				time.sleep(1)
		except OSError:
			return


def main():
	ap = argparse.ArgumentParser(description='IPTV middleware replacement, reached as an HTTP proxy on 127.0.0.1')
	ap.add_argument('--port', type=int, default=8089)
	port = ap.parse_args().port
	srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	log('listening on 127.0.0.1:%d' % port)
	try:
		srv.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == '__main__':
	main()
