// Floating assistant page (served as /float/main.js). Bridge: FloatAssist's `Android`.
const A = window.Android;                      // absent in a plain browser
const H = { 'X-PhoneBox-Panel': '1' };         // FloatAssist refuses /agent/ requests without it
const $ = id => document.getElementById(id);
const k = () => window.__phoneboxKey;          // read at call time: it may arrive after the page starts
const call = (name, ...args) => A ? A[name](k(), ...args) : undefined;
const lang = () => navigator.language || 'en-US';
const status = text => { $('status').textContent = text; };

let lastReply = '', dictId = 0, dictBase = '';

function setState(s) {
  document.body.className = s;
  if (s !== 'expanded' && dictId) { call('cancelListening', dictId); endDictation(); }
  call('floatState', s);
}

window.PhoneDeckFloat = {
  expand: () => setState('expanded'),
  collapse: () => setState('collapsed'),
  restore: () => setState('expanded'),         // from collapsed or hidden
};

function send() {
  const text = $('text').value.trim();
  if (!text) return;
  status('sending…');
  // The proxy forwards no body, so the text travels in the query string.
  fetch('/agent/api/assistant/message?text=' + encodeURIComponent(text), { method: 'POST', headers: H })
    .then(r => {
      if (!r.ok) throw 'HTTP ' + r.status;
      $('text').value = '';
      status('waiting for the reply…');
    })
    .catch(e => status('send failed (' + e + ')'));
}

window.onFloatEvent = data => {
  let e;
  try { e = JSON.parse(data); } catch (x) { return; }
  if (!e || e.type !== 'assistant-action') return;
  lastReply = String(e.reply || '');
  const entry = document.createElement('div');
  entry.textContent = 'you: ' + (e.text || '') + '\nassistant: ' + lastReply;
  $('log').append(entry);
  $('log').scrollTop = $('log').scrollHeight;
  status('');
};

window.onAndroidTts = state => status('read aloud: ' + state);

function mic() {
  if (dictId) return call('stopListening', dictId);
  if (!call('canListen')) return status('dictation unavailable');
  dictId = call('listen', lang(), false) || 0;
  if (!dictId) return status('dictation did not start');
  dictBase = $('text').value.trim();
  $('mic').textContent = 'Stop';
  status('listening…');
}

function endDictation() {
  dictId = 0;
  $('mic').textContent = 'Mic';
}

window.onAndroidDictation = (id, event, text) => {
  if (+id !== dictId) return;
  if (event === 'partial' || event === 'final') $('text').value = (dictBase ? dictBase + ' ' : '') + text;
  if (event === 'error') status('dictation error' + (text ? ': ' + text : ''));
  else if (event === 'end') status('');
  if (event === 'end' || event === 'error') endDictation();
};

$('send').onclick = send;
$('text').onkeydown = e => { if (e.key === 'Enter') send(); };
$('mic').onclick = mic;
$('read').onclick = () => { if (lastReply && !call('speak', lastReply, lang())) status('read aloud unavailable'); };
$('board').onclick = () => call('floatAction', 'mode', 'board');
$('assistant').onclick = () => call('floatAction', 'mode', 'assistant');
$('finish').onclick = () => call('floatAction', 'finish', '');
$('hide').onclick = () => setState('hidden');
$('collapse').onclick = () => setState('collapsed');

// The bubble stays invisible until this first report; wait for the key if the shell hands it over late.
(function hello() {
  if (A && !k()) return setTimeout(hello, 50);
  setState('collapsed');
})();
