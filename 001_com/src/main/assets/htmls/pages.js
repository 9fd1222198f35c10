/*
 * Shared helpers of the app's own pages: the query string the activities append, calls to the app
 * through window.GAJavaScript.performSelector(name[, a1[, a2]]) (strings only, at most two), and
 * small DOM helpers.
 */
var EDO = window.EDO || {};

EDO.page = {
	/** The query string as an object, e.g. {osType: "android", isPremium: "false", featureId: "2"}. */
	query: function () {
		var result = {};
		var parts = location.search.substring(1).split('&');
		for (var i = 0; i < parts.length; i++) {
			if (!parts[i]) {
				continue;
			}
			var eq = parts[i].indexOf('=');
			var key = eq < 0 ? parts[i] : parts[i].substring(0, eq);
			var value = eq < 0 ? '' : parts[i].substring(eq + 1);
			try {
				value = decodeURIComponent(value);
			} catch (e) {
				// the activities do not encode the values; keep the raw text
			}
			result[key] = value;
		}
		return result;
	},

	/** Calls a selector of the activity hosting the page; extra arguments are passed as strings. */
	call: function (selector) {
		var args = [];
		for (var i = 1; i < arguments.length; i++) {
			args.push(String(arguments[i]));
		}
		var bridge = window.GAJavaScript;
		if (!bridge) {
			console.log('no app bridge for ' + selector);
			return;
		}
		if (args.length === 0) {
			bridge.performSelector(selector);
		} else if (args.length === 1) {
			bridge.performSelector(selector, args[0]);
		} else {
			bridge.performSelector(selector, args[0], args[1]);
		}
	},

	byId: function (id) {
		return document.getElementById(id);
	},

	/** A new element with an optional class and text. */
	el: function (tag, className, text) {
		var e = document.createElement(tag);
		if (className) {
			e.className = className;
		}
		if (text !== undefined && text !== null) {
			e.textContent = String(text);
		}
		return e;
	},

	/** A button with words that runs onClick. */
	button: function (text, secondary, onClick) {
		var b = EDO.page.el('button', secondary ? 'button secondary' : 'button', text);
		b.type = 'button';
		b.onclick = onClick;
		return b;
	},

	show: function (e, visible) {
		e.classList.toggle('hidden', !visible);
	}
};
