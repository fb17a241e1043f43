// Shared by scratch.html (the player) and scratch-ed.html (the editor): reads a card from the
// page's parameters, draws it under a cover that a finger or the mouse scratches off, and makes
// its share token, as ScratchListAdapter.getShareLinkData does.
var KEYS = ['t', 'ts', 'tx', 'ty', 'bg', 'fg', 'tc'];
// MessageScratchView's defaults.
var DEFAULTS = {t: '', ts: '36', tx: '40', ty: '40', bg: '#ffffff', fg: '#ff0000', tc: '#00ff00'};
var card = {};
// The card below and the cover above it.
var layers;

// Turns "k=v&..." with URL-encoded values into an object.
function parseQuery(q) {
    var o = {};
    q.split('&').forEach(function (pair) {
        var i = pair.indexOf('=');
        if (i > 0) {
            o[pair.slice(0, i)] = decodeURIComponent(pair.slice(i + 1));
        }
    });
    return o;
}

// The card of ?a=<token>, or else of the plain parameters; an absent key takes its default.
function readCard() {
    var p = parseQuery(location.search.slice(1));
    if (p.a) {
        var bin = atob(p.a.replace(/-/g, '+').replace(/_/g, '/'));
        p = parseQuery(new TextDecoder().decode(Uint8Array.from(bin, function (c) {
            return c.charCodeAt(0);
        })));
    }
    KEYS.forEach(function (k) {
        card[k] = p[k] ? p[k] : DEFAULTS[k];
    });
}

// URL-encodes a value as the app does: Java's URLEncoder, with %20 for a space.
function encode(v) {
    return encodeURIComponent(v).replace(/[!'()~]/g, function (c) {
        return '%' + c.charCodeAt(0).toString(16).toUpperCase();
    });
}

// "k=v&..." in the order of KEYS; empty values are left out unless all is true.
function query(encoded, all) {
    return KEYS.filter(function (k) {
        return all || card[k] !== '';
    }).map(function (k) {
        return k + '=' + (encoded ? encode(card[k]) : card[k]);
    }).join('&');
}

// The card's non-empty settings as one URL-safe Base64 token of their UTF-8 bytes.
function getShareLink() {
    var bin = String.fromCharCode.apply(null, new TextEncoder().encode(query(true, false)));
    return btoa(bin).replace(/\+/g, '-').replace(/\//g, '_');
}

// Puts the two layers into el; dragging over the cover scratches it.
function stage(el) {
    layers = [0, 1].map(function () {
        return el.appendChild(document.createElement('canvas'));
    });
    var cover = layers[1], last = null;
    function point(e) {
        var r = cover.getBoundingClientRect();
        return [e.clientX - r.left, e.clientY - r.top];
    }
    cover.onpointerdown = function (e) {
        cover.setPointerCapture(e.pointerId);
        last = point(e);
        scratch([last, last]);
    };
    cover.onpointermove = function (e) {
        if (last) {
            var p = point(e);
            scratch([last, p]);
            last = p;
        }
    };
    cover.onpointerup = cover.onpointercancel = function () {
        last = null;
    };
}

// Sizes a layer to its box, in CSS px, and clears it.
function context(layer) {
    var r = window.devicePixelRatio || 1;
    layer.width = layer.parentNode.clientWidth * r;
    layer.height = layer.parentNode.clientHeight * r;
    var g = layer.getContext('2d');
    g.scale(r, r);
    return g;
}

// Draws the background and the message, then lays the whole cover on.
function doTest() {
    var g = context(layers[0]);
    g.fillStyle = card.bg;
    g.fillRect(0, 0, layers[0].width, layers[0].height);
    g.fillStyle = card.tc;
    g.font = card.ts + 'px sans-serif';
    // The text's top sits near ty, its baseline at ty + ts.
    g.fillText(card.t, +card.tx, +card.ty + +card.ts);
    g = context(layers[1]);
    g.fillStyle = card.fg;
    g.fillRect(0, 0, layers[1].width, layers[1].height);
}

// Clears the cover along the path, with a round stroke.
function scratch(points) {
    var g = layers[1].getContext('2d');
    g.globalCompositeOperation = 'destination-out';
    g.lineWidth = 40;
    g.lineCap = g.lineJoin = 'round';
    g.beginPath();
    points.forEach(function (p) {
        g.lineTo(p[0], p[1]);
    });
    g.stroke();
}
