var N = window.FactoryNative, $ = function (id) { return document.getElementById(id); };
var perms = {}, data = null, tab = 'months', editing = null, gen = null, timer = null, role = '';
var METHODS = { bank: 'تحويل بنكي', cash: 'نقدي', cheque: 'شيك' };
var SOURCES = { baseline: 'تاريخ مجمع', baseline_plus_new: 'تاريخ مجمع + تحصيلات', payments: 'تحصيلات', empty: '—' };

function req(path, body) {
  try { return JSON.parse(N.request(path, body === undefined ? 'null' : JSON.stringify(body))); }
  catch (e) { return { error: 'تعذر إتمام العملية.' }; }
}
function json(text) { try { return JSON.parse(text) || {}; } catch (e) { return {}; } }
function esc(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}
function money(v) {
  return v == null ? '—' : (v / 100).toLocaleString('en-US', { minimumFractionDigits: 2, maximumFractionDigits: 2 });
}
function show(el, on) { el.hidden = !on; }
function say(id, text) { $(id).textContent = text || ''; }
function on(id, fn) { $(id).onclick = fn; }

function boot() {
  closePanels();
  var s = req('/api/status');
  perms = s.permissions || {};
  role = s.role || '';
  show($('login'), !s.authenticated);
  show($('main'), !!s.authenticated);
  clearInterval(timer);
  if (!s.authenticated) {
    data = null;
    $('table').innerHTML = '';
    say('loginMsg', s.error);
    show($('bioBtn'), !!json(N.biometricStatus()).allowed);
    return;
  }
  document.body.className = N.getTheme();
  say('who', (s.username || '') + (role === 'owner' ? ' (المالك)' : ' (مشاهدة)'));
  document.querySelectorAll('[data-perm]').forEach(function (el) { show(el, !!perms[el.dataset.perm]); });
  gen = null;
  load();
  pollSync();
  timer = setInterval(pollSync, 4000);
}

function load() {
  var d = req('/api/data');
  if (d.error) { say('mainMsg', d.error); return; }
  data = d;
  say('mainMsg', '');
  var years = {};
  d.months.concat(d.payments).forEach(function (r) { if (r.period) years[r.period.slice(0, 4)] = 1; });
  fill($('fYear'), [['', 'كل السنوات']].concat(Object.keys(years).sort().map(function (y) { return [y, y]; })));
  var months = [['', 'كل الشهور']];
  for (var m = 1; m <= 12; m++) months.push([(m < 10 ? '0' : '') + m, String(m)]);
  fill($('fMonth'), months);
  var clients = d.clients.map(function (c) { return [String(c.id), c.name]; });
  fill($('fClient'), [['', 'كل العملاء']].concat(clients));
  fill($('pClient'), clients);
  render();
}

function fill(sel, options) {
  var keep = sel.value;
  sel.innerHTML = options.map(function (o) { return '<option value="' + esc(o[0]) + '">' + esc(o[1]) + '</option>'; }).join('');
  if (options.some(function (o) { return o[0] === keep; })) sel.value = keep;
}

function filters() {
  return { year: $('fYear').value, month: $('fMonth').value, clientId: $('fClient').value, mode: $('fMode').value };
}
function inPeriod(p, f) {
  return !!p && (!f.year || p.slice(0, 4) === f.year) && (!f.month || p.slice(5, 7) === f.month);
}
function payments(f) {
  return data.payments.filter(function (p) { return inPeriod(p.period, f) && (!f.clientId || String(p.client_id) === f.clientId); });
}

function render() {
  if (!data) return;
  var f = filters(), cur = esc(data.currency), head, rows = [], total = 0, act = false;
  document.querySelectorAll('[data-tab]').forEach(function (b) { b.className = b.dataset.tab === tab ? 'on' : ''; });
  if (tab === 'months') {
    head = ['الشهر', 'المبلغ', 'المصدر'];
    data.months.forEach(function (m) {
      if (!inPeriod(m.period, f)) return;
      var v = f.mode === 'original' ? m.baseline : m.amount;
      total += v || 0;
      rows.push([esc(m.period), money(v), esc(SOURCES[m.source] || m.source || '')]);
    });
  } else if (tab === 'clients') {
    head = ['العميل', 'عدد التحصيلات', 'الإجمالي'];
    var list = payments(f);
    data.clients.forEach(function (c) {
      if (f.clientId && String(c.id) !== f.clientId) return;
      var mine = list.filter(function (p) { return p.client_id === c.id; }), sum = 0;
      mine.forEach(function (p) { sum += p.amount; });
      total += sum;
      rows.push([esc(c.name), mine.length, money(sum)]);
    });
  } else {
    act = perms.edit || perms.delete;
    head = ['الشهر', 'العميل', 'المبلغ', 'تاريخ التحصيل', 'الطريقة', 'ملاحظات'];
    payments(f).forEach(function (p) {
      total += p.amount;
      var r = [esc(p.period), esc(p.name), money(p.amount), esc(p.paid_on || ''), esc(METHODS[p.method] || p.method), esc(p.notes)];
      if (act) r.unshift((perms.edit ? '<button data-edit="' + p.id + '">تعديل</button>' : '') +
        (perms.delete ? '<button data-del="' + p.id + '">حذف</button>' : ''));
      rows.push(r);
    });
    if (act) head.unshift('');
  }
  var cell = function (tag, c, i) { return '<' + tag + (act && i === 0 ? ' class="act">' : '>') + c + '</' + tag + '>'; };
  var html = '<thead><tr>' + head.map(function (h, i) { return cell('th', h, i); }).join('') + '</tr></thead><tbody>';
  rows.forEach(function (r) { html += '<tr>' + r.map(function (c, i) { return cell('td', c, i); }).join('') + '</tr>'; });
  if (!rows.length) html += '<tr><td colspan="' + head.length + '">لا توجد بيانات.</td></tr>';
  html += '</tbody><tfoot><tr>' + (act ? '<th class="act"></th>' : '') + '<th>الإجمالي (' + cur + ')</th><th colspan="' + (head.length - (act ? 2 : 1)) + '">' + money(total) + '</th></tr></tfoot>';
  $('table').innerHTML = html;
}

$('table').onclick = function (e) {
  var t = e.target, id = t.dataset.edit || t.dataset.del;
  if (!id) return;
  var p = data.payments.filter(function (x) { return String(x.id) === id; })[0];
  if (t.dataset.edit) return openPay(p);
  if (!confirm('حذف تحصيل ' + p.name + ' بمبلغ ' + money(p.amount) + '؟')) return;
  var r = req('/api/payments/delete', { id: p.id });
  if (r.error) return say('mainMsg', r.error);
  load();
};

function openPay(p) {
  editing = p || null;
  say('payTitle', p ? 'تعديل تحصيل' : 'تسجيل تحصيل');
  say('payMsg', '');
  var f = filters(), now = new Date(Date.now() - new Date().getTimezoneOffset() * 60000).toISOString();
  $('pClient').value = p ? String(p.client_id) : f.clientId || $('pClient').value;
  $('pAmount').value = p ? (p.amount / 100).toFixed(2) : '';
  $('pPeriod').value = p ? p.period : now.slice(0, 7);
  $('pPaid').value = p ? p.paid_on || '' : now.slice(0, 10);
  $('pMethod').value = p ? p.method : 'bank';
  $('pNotes').value = p ? p.notes || '' : '';
  N.syncUiBusy(true);
  show($('payForm'), true);
}
$('payForm').onsubmit = function (e) {
  e.preventDefault();
  var body = { client_id: Number($('pClient').value), amount: Math.round(parseFloat($('pAmount').value) * 100),
    period: $('pPeriod').value, paid_on: $('pPaid').value, method: $('pMethod').value, notes: $('pNotes').value };
  if (editing) body = Object.assign({ id: editing.id }, body);
  var r = req(editing ? '/api/payments/edit' : '/api/payments/add', body);
  if (r.error) return say('payMsg', r.error);
  closePanels();
  load();
};

function closePanels() {
  var open = !$('payForm').hidden || !$('settings').hidden;
  show($('payForm'), false);
  show($('settings'), false);
  if (open) N.syncUiBusy(false);
  return open;
}
function handleAppBack() { return closePanels(); }
document.querySelectorAll('.close').forEach(function (b) { b.onclick = closePanels; });

function pollSync() {
  var s = json(N.syncStatus()), t;
  if (!s.configured) t = 'المزامنة غير مُعدة';
  else if (s.phase === 'syncing') t = 'جارٍ المزامنة…';
  else if (s.phase === 'error') t = 'تعذرت المزامنة: ' + (s.error || '');
  else t = s.pending ? 'تغييرات بانتظار المزامنة' : 'متزامن';
  if (s.lastSync) t += ' — آخر مزامنة: ' + s.lastSync;
  say('syncText', t);
  show($('conflictBtn'), !!s.conflict && !!perms.backup);
  show($('accountBtn'), !!s.needsAccountConfirmation && !!perms.backup);
  say('notifBtn', s.notifications ? 'إشعارات المزامنة: مفعلة' : 'إشعارات المزامنة: متوقفة');
  if (gen !== null && s.generation !== gen) load();
  gen = s.generation;
}

$('loginForm').onsubmit = function (e) {
  e.preventDefault();
  var r = req('/api/login', { username: $('lUser').value, password: $('lPass').value });
  if (r.error) return say('loginMsg', r.error);
  $('lPass').value = '';
  boot();
};
on('bioBtn', function () { N.unlockBiometric(); });
['fYear', 'fMonth', 'fClient', 'fMode'].forEach(function (id) { $(id).onchange = render; });
document.querySelectorAll('[data-tab]').forEach(function (b) { b.onclick = function () { tab = b.dataset.tab; render(); }; });
on('addBtn', function () { openPay(null); });
on('syncNowBtn', function () { N.syncNow(); });
on('conflictBtn', function () { N.syncConflict(); });
on('accountBtn', function () { N.configureSync(); });

function payload() { return JSON.stringify(filters()); }
on('clientPdfBtn', function () { N.clientPdf(payload()); });
on('monthPdfBtn', function () { N.monthPdf(payload()); });
on('annualPdfBtn', function () { N.annualPdf(payload()); });
on('excelBtn', function () {
  var f = filters(), q = Object.keys(f).map(function (k) { return k + '=' + encodeURIComponent(f[k]); }).join('&');
  N.download('/api/export?' + q, 'income-' + (f.year || 'all') + (f.month ? '-' + f.month : '') + '.xlsx');
});
on('printBtn', function () {
  var f = filters(), t = $('table').cloneNode(true), title = 'دخل المصنع — ' + document.querySelector('[data-tab].on').textContent;
  t.querySelectorAll('.act').forEach(function (c) { c.remove(); });
  var sub = (f.year || 'كل السنوات') + ' / ' + (f.month || 'كل الشهور') + ' / ' + $('fClient').selectedOptions[0].text + ' / ' + $('fMode').selectedOptions[0].text;
  N.printPdf(title, '<!doctype html><html lang="ar" dir="rtl"><head><meta charset="utf-8"><title>' + esc(title) +
    '</title><style>body{font-family:sans-serif}table{border-collapse:collapse;width:100%}th,td{border:1px solid #888;padding:4px}</style></head><body><h2>' +
    esc(title) + '</h2><p>' + esc(sub) + '</p>' + t.outerHTML + '</body></html>');
});

on('setBtn', function () {
  say('setMsg', '');
  $('theme').value = N.getTheme();
  var b = json(N.biometricStatus()), u = json(N.updateStatus());
  say('bioText', !b.available ? 'البصمة غير متاحة على هذا الجهاز.' : b.enabled ? 'الدخول بالبصمة مفعل.' : 'الدخول بالبصمة غير مفعل.');
  say('updText', u.phase === 'error' ? 'التحديث: ' + u.error : u.available ? 'يتوفر إصدار جديد ' + (u.versionName || '') : 'لا يوجد تحديث جديد.');
  if (perms.backup) {
    var k = json(N.backupStatus());
    say('backupText', 'السيرفر الرئيسي: ' + (k.primaryAvailable ? 'متاح' : 'غير متاح') + ' — السينولوجي: ' +
      (k.standbyAvailable ? 'متاح' + (k.lastCopyAt ? '، آخر نسخة ' + k.lastCopyAt : '') : 'غير متاح') + (k.error ? ' — ' + k.error : ''));
  }
  if (perms.manageUsers) users();
  N.syncUiBusy(true);
  show($('settings'), true);
});
$('theme').onchange = function () { N.setTheme(this.value); document.body.className = this.value; };
on('bioSetBtn', function () { N.configureBiometric(); });
on('updBtn', function () { N.checkUpdate(); say('updText', 'جارٍ فحص التحديث…'); });
on('backupBtn', function () { N.backup(); });
on('restoreBtn', function () { N.restore(); });
on('syncSetBtn', function () { N.configureSync(); });
on('notifBtn', function () { N.syncNotifications(); });
on('primaryBtn', function () { N.selectServer('primary'); });
on('standbyBtn', function () { N.selectServer('standby'); });
on('shareBtn', function () { N.shareAppLink(); });
$('pwForm').onsubmit = function (e) {
  e.preventDefault();
  var r = req('/api/password', { currentPassword: $('pwOld').value, newPassword: $('pwNew').value });
  $('pwOld').value = $('pwNew').value = '';
  if (r.error) return say('setMsg', r.error);
  boot();
  say('loginMsg', 'تم تغيير كلمة المرور. سجّل الدخول بالكلمة الجديدة.');
};

function users() {
  var r = req('/api/users');
  if (r.error) return say('setMsg', r.error);
  $('users').innerHTML = (r.users || []).map(function (u) {
    return '<tr><td>' + esc(u.username) + '</td><td>' + (u.role === 'owner' ? 'المالك' : 'مشاهد') + '</td><td>' +
      (u.role === 'owner' ? '' : '<button data-user="' + esc(u.userId) + '">حذف</button>') + '</td></tr>';
  }).join('');
}
$('users').onclick = function (e) {
  var id = e.target.dataset.user;
  if (!id || !confirm('حذف هذا المستخدم؟')) return;
  var r = req('/api/users/remove', { userId: id });
  r.error ? say('setMsg', r.error) : users();
};
$('userForm').onsubmit = function (e) {
  e.preventDefault();
  var r = req('/api/users/create', { username: $('uName').value, password: $('uPass').value });
  if (r.error) return say('setMsg', r.error);
  $('uName').value = $('uPass').value = '';
  users();
};
on('logoutBtn', function () { req('/api/logout'); boot(); });

boot();
