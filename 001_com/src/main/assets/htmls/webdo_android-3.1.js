/*
 * Engine of the hidden task web view (webdo_android-3.1.html, hosted by EdoWebdoEngine).
 *
 * The app calls:
 *   EDO.webdo.data.loadAndRenderTask(taskJson, markupJson, userJson)
 *       taskJson = {task, osType, iosVersion, appVersion, isTablet, isPremium, screenWidth}, markupJson = the
 *       recipe markup, userJson = the user.
 *   EDO.webdo.data.loadAndRenderPreference(settingsJson, markupJson, userJson, isMultiple)
 *       settingsJson = the Do-it settings (plus appVersion, iosVersion, osType, screenWidth), markupJson = the
 *       markup's "preference".
 *   EDO.webdo.data.save(), savePref(), premiumAccountCallback(elementId, ok), actionPermissionCallback(elementId, ok)
 *   EDO.webdo.ui.*: the answers of the native pickers and dialogs, clear(), photoViewerExitFullScreen()
 *   EDO.location.updateCurrentLocation(lat, lng), EDO.helpers.turnOffLog()
 *   document.location = '#dodetail' | '#preference'
 * and the page answers through GAJavaScript.performSelector (see EDO.page.call).
 *
 * Fields come from the markup's "edit" entries ({data: item | [items]}) and from "preference" (an item list,
 * {fields: [items]} or edit-like entries). An item:
 *   field        key in the task payload (task) or in the settings (preference); an action item needs none
 *   label        words shown above it (default: the field name)
 *   text         fixed value, shown read-only
 *   defaultText  value when the field is empty; ${name} takes payload or user values
 *   type         text (default) | textarea | date | select | switch | action | location | account | contact
 *   options      select: ["a", "b"] or [{value, label}]
 *   mode         date: 0 time, 1 date, 2 both (default);  contact: phone | email | both
 *   actionId     action: the action switched on or off in enabledActionIds
 *   typeField    account: the field taking the account type (default accountType)
 *   nameField    contact: a field taking the picked contact's name
 *   premium      a feature id: without Premium the item is locked and offers the premium flow
 * The task's button comes from markup.doit {label, premium}; markup.inScreen {label} names the button of the
 * payload's inScreenActionIds.
 */
(function () {
	var page = EDO.page;

	var state = {};
	var logOn = true;

	function reset() {
		state = {
			mode: null,
			task: null,
			settings: null,
			values: null,     // task.payload or the settings: the fields edit it in place
			markup: null,
			user: {},
			premium: false,
			items: [],        // {item, id, box}
			unlocked: {},     // element ids opened by premiumAccountCallback
			pending: null,    // the entry waiting for a native picker
			snapshot: null
		};
	}
	reset();

	function log(message) {
		if (logOn) {
			console.log('webdo: ' + message);
		}
	}

	function parse(json, fallback) {
		if (json === undefined || json === null || json === '') {
			return fallback;
		}
		if (typeof json !== 'string') {
			return json;
		}
		try {
			return JSON.parse(json);
		} catch (e) {
			log('bad json: ' + e.message);
			return fallback;
		}
	}

	function isTrue(v) {
		return v === true || v === 'true';
	}

	function substitute(text) {
		return String(text).replace(/\$\{(\w+)\}/g, function (token, name) {
			if (state.values && state.values[name] !== undefined && state.values[name] !== null) {
				return state.values[name];
			}
			if (state.user[name] !== undefined && state.user[name] !== null) {
				return state.user[name];
			}
			return token;
		});
	}

	/** The field items of a markup section, in order. */
	function collectItems(section, out) {
		if (!section) {
			return out;
		}
		if (Array.isArray(section)) {
			for (var i = 0; i < section.length; i++) {
				collectItems(section[i], out);
			}
		} else if (typeof section === 'object') {
			if (section.field || section.actionId !== undefined) {
				out.push(section);
			} else {
				collectItems(section.data, out);
				collectItems(section.fields, out);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- values

	function fillDefaults(items) {
		for (var i = 0; i < items.length; i++) {
			var item = items[i];
			if (item.text !== undefined) {
				state.values[item.field] = item.text;
			} else if ((state.values[item.field] === undefined || state.values[item.field] === null)
					&& item.defaultText !== undefined) {
				state.values[item.field] = substitute(item.defaultText);
			}
		}
	}

	function currentJson() {
		return JSON.stringify(state.mode === 'dodetail' ? state.task : state.settings);
	}

	/** The edited fields alone, as sent with the task's actions. */
	function fieldValues() {
		var result = {};
		for (var i = 0; i < state.items.length; i++) {
			var field = state.items[i].item.field;
			if (field) {
				result[field] = state.values[field];
			}
		}
		return result;
	}

	function actionIds() {
		var ids = state.values.enabledActionIds;
		if (!Array.isArray(ids)) {
			ids = [];
			state.values.enabledActionIds = ids;
		}
		return ids;
	}

	function setAction(actionId, on) {
		var ids = actionIds();
		// the task payload keeps numbers, the settings keep strings (EdoDoHelper reads both so)
		var id = state.mode === 'dodetail' ? Number(actionId) : String(actionId);
		for (var i = ids.length - 1; i >= 0; i--) {
			if (String(ids[i]) === String(actionId)) {
				ids.splice(i, 1);
			}
		}
		if (on) {
			ids.push(id);
		}
	}

	function hasAction(actionId) {
		var ids = state.values.enabledActionIds;
		if (!Array.isArray(ids)) {
			return false;
		}
		for (var i = 0; i < ids.length; i++) {
			if (String(ids[i]) === String(actionId)) {
				return true;
			}
		}
		return false;
	}

	/** 'MM/dd/yyyy hh:mm:ss a z' in GMT, as the date picker answers, to epoch seconds. */
	function parsePickedDate(text) {
		var m = /^(\d{1,2})\/(\d{1,2})\/(\d{4}) (\d{1,2}):(\d{2}):(\d{2}) (AM|PM)/i.exec(String(text));
		if (!m) {
			return null;
		}
		var hour = Number(m[4]) % 12 + (m[7].toUpperCase() === 'PM' ? 12 : 0);
		return Math.floor(Date.UTC(Number(m[3]), Number(m[1]) - 1, Number(m[2]), hour, Number(m[5]), Number(m[6])) / 1000);
	}

	function optionList(item) {
		var list = [];
		var options = item.options || [];
		for (var i = 0; i < options.length; i++) {
			var o = options[i];
			if (o !== null && typeof o === 'object') {
				list.push({value: o.value, label: o.label !== undefined ? o.label : o.value});
			} else {
				list.push({value: o, label: o});
			}
		}
		return list;
	}

	function contactMode(item) {
		if (item.mode === 'email' || item.mode === 1 || item.mode === '1') {
			return 1;
		}
		if (item.mode === 'both' || item.mode === 2 || item.mode === '2') {
			return 2;
		}
		return 0;
	}

	// ---------------------------------------------------------------- rendering

	/** The words a picker shows for its item's value; '' when empty. */
	function shownValue(item) {
		var value = state.values[item.field];
		if (value === undefined || value === null || value === '') {
			return '';
		}
		if (item.type === 'date') {
			var seconds = Number(value);
			return isNaN(seconds) ? String(value) : new Date(seconds * 1000).toLocaleString();
		}
		if (item.type === 'select') {
			var options = optionList(item);
			for (var i = 0; i < options.length; i++) {
				if (String(options[i].value) === String(value)) {
					return String(options[i].label);
				}
			}
		}
		return String(value);
	}

	function picker(entry, placeholder, onClick) {
		var words = shownValue(entry.item);
		var p = page.el('div', words ? 'picker' : 'picker empty', words || placeholder);
		p.onclick = function () {
			state.pending = entry;
			onClick();
		};
		return p;
	}

	function renderControl(entry) {
		var item = entry.item;
		var field = item.field;
		var values = state.values;
		var value = values[field];

		if (item.text !== undefined) {
			return page.el('div', null, item.text);
		}
		switch (item.type) {
		case 'textarea':
		case 'text':
		case undefined: {
			var input = page.el(item.type === 'textarea' ? 'textarea' : 'input');
			if (item.type !== 'textarea') {
				input.type = 'text';
			}
			input.id = entry.id;
			input.value = value === undefined || value === null ? '' : String(value);
			input.oninput = function () {
				values[field] = input.value;
			};
			return input;
		}
		case 'date':
			return picker(entry, 'Choose a date', function () {
				var params = {mode: String(item.mode === undefined ? 2 : item.mode), format: 'MM/dd/yyyy hh:mm:ss a z'};
				if (values[field] !== undefined && values[field] !== null && values[field] !== '') {
					params['default'] = String(values[field]);
				}
				page.call('showDatePicker', JSON.stringify(params));
			});
		case 'select':
			return picker(entry, 'Choose', function () {
				var options = optionList(item);
				var labels = [];
				var selected = '';
				for (var i = 0; i < options.length; i++) {
					labels.push(String(options[i].label));
					if (String(options[i].value) === String(values[field])) {
						selected = String(i);
					}
				}
				page.call('showWheelPickerselected', JSON.stringify([labels]), selected);
			});
		case 'account':
			return picker(entry, 'Choose an account', function () {
				page.call('showAccounts', values[field] || '', values[item.typeField || 'accountType'] || '');
			});
		case 'contact':
			return picker(entry, 'Choose a contact', function () {
				page.call('showContactsPicker', contactMode(item));
			});
		case 'switch':
		case 'action': {
			var row = page.el('label', 'check');
			row.appendChild(page.el('span', null, item.label || field || ''));
			var box = page.el('input');
			box.type = 'checkbox';
			box.id = entry.id;
			box.checked = item.type === 'action' ? hasAction(item.actionId) : isTrue(value);
			box.onchange = function () {
				if (item.type === 'switch') {
					values[field] = box.checked ? 'true' : 'false';
				} else if (box.checked) {
					// kept on only when the app reports the action's permissions (actionPermissionCallback)
					box.disabled = true;
					page.call('checkPermissionForTaskActionelementID', item.actionId, entry.id);
				} else {
					setAction(item.actionId, false);
				}
			};
			row.appendChild(box);
			return row;
		}
		case 'location': {
			var wrap = page.el('div');
			var place = value && typeof value === 'object' ? value : {address: value || ''};
			var address = page.el('input');
			address.type = 'text';
			address.id = entry.id;
			address.value = place.address || '';
			var at = place.latitude ? place.latitude + ', ' + place.longitude : '';
			var coords = page.el('div', 'note', at !== place.address ? at : '');
			address.oninput = function () {
				// typed words name another place: the old coordinates no longer apply
				values[field] = {address: address.value};
				coords.textContent = '';
			};
			wrap.appendChild(address);
			wrap.appendChild(coords);
			wrap.appendChild(page.button('Use my current location', true, function () {
				state.pending = entry;
				coords.textContent = 'Finding your location...';
				page.call('refreshLocation');
			}));
			return wrap;
		}
		default:
			return page.el('div', null, value === undefined || value === null ? '' : String(value));
		}
	}

	function renderEntry(entry) {
		var item = entry.item;
		var box = entry.box;
		box.innerHTML = '';
		if (item.type !== 'switch' && item.type !== 'action') {
			box.appendChild(page.el('div', 'label', item.label || item.field));
		}
		var locked = item.premium !== undefined && !state.premium && !state.unlocked[entry.id];
		var control = renderControl(entry);
		if (locked) {
			control.style.pointerEvents = 'none';
			control.style.opacity = '0.5';
		}
		box.appendChild(control);
		if (locked) {
			box.appendChild(page.button('Premium feature: learn more', true, function () {
				page.call('JSStartPremiumFlowfeatureNumber', entry.id, item.premium);
			}));
		}
	}

	function renderItems(container, items) {
		container.innerHTML = '';
		state.items = [];
		for (var i = 0; i < items.length; i++) {
			var entry = {item: items[i], id: 'field' + i, box: page.el('div', 'row')};
			state.items.push(entry);
			renderEntry(entry);
			container.appendChild(entry.box);
		}
	}

	function findEntry(id) {
		for (var i = 0; i < state.items.length; i++) {
			if (state.items[i].id === id) {
				return state.items[i];
			}
		}
		return null;
	}

	function renderTaskHeader() {
		var header = page.byId('task-header');
		var task = state.task;
		header.innerHTML = '';
		if (task.iconUrl) {
			var icon = page.el('img', 'task-icon');
			icon.src = task.iconUrl;
			icon.alt = '';
			icon.onerror = function () {
				page.show(icon, false);
			};
			icon.onclick = function () {
				EDO.webdo.ui.showPhoto(task.iconUrl);
			};
			header.appendChild(icon);
		}
		header.appendChild(page.el('h1', null, task.title || ''));
		if (task.subTitle) {
			header.appendChild(page.el('p', 'sub', task.subTitle));
		}
	}

	function renderTaskButtons() {
		var buttons = page.byId('task-buttons');
		var task = state.task;
		var markup = state.markup;
		var doit = markup.doit || {};
		buttons.innerHTML = '';

		if (task.state === 5) {
			buttons.appendChild(page.button('Cancel this scheduled task', true, function () {
				page.call('cancelTask');
			}));
			return;
		}
		if (task.state === 6) {
			buttons.appendChild(page.el('p', 'note', 'This task is done.'));
			return;
		}
		if (doit.premium !== undefined && !state.premium && !state.unlocked.doit) {
			buttons.appendChild(page.button('Go Premium to ' + (doit.label || 'do it'), false, function () {
				page.call('JSStartPremiumFlowfeatureNumber', 'doit', doit.premium);
			}));
		} else {
			buttons.appendChild(page.button(doit.label || 'Do it', false, function () {
				state.snapshot = currentJson();
				page.call('executeTaskparams', JSON.stringify(task), JSON.stringify(fieldValues()));
			}));
		}
		if (task.payload.inScreenActionIds) {
			var label = markup.inScreen && markup.inScreen.label ? markup.inScreen.label : 'Run';
			buttons.appendChild(page.button(label, true, function () {
				state.snapshot = currentJson();
				page.call('performInScreenActionForTaskparameters', JSON.stringify(task), JSON.stringify(fieldValues()));
			}));
		}
	}

	function setMode(mode) {
		state.mode = mode;
		page.show(page.byId('dodetail'), mode === 'dodetail');
		page.show(page.byId('preference'), mode === 'preference');
	}

	function modeFromHash() {
		var hash = location.hash.substring(1);
		if (hash === 'dodetail' || hash === 'preference') {
			page.show(page.byId('dodetail'), hash === 'dodetail');
			page.show(page.byId('preference'), hash === 'preference');
		}
	}

	window.addEventListener('hashchange', modeFromHash);
	document.addEventListener('DOMContentLoaded', modeFromHash);

	// ---------------------------------------------------------------- API called by the app

	EDO.webdo = {};

	EDO.webdo.data = {
		loadAndRenderTask: function (taskJson, markupJson, userJson) {
			reset();
			var data = parse(taskJson, {});
			state.task = data.task || {};
			if (!state.task.payload || typeof state.task.payload !== 'object') {
				state.task.payload = {};
			}
			state.values = state.task.payload;
			state.markup = parse(markupJson, {}) || {};
			state.user = parse(userJson, {}) || {};
			state.premium = isTrue(data.isPremium) || state.user.accessType === 1;
			document.body.classList.toggle('tablet', isTrue(data.isTablet));
			setMode('dodetail');

			var items = collectItems(state.markup.edit, []);
			fillDefaults(items);
			renderTaskHeader();
			renderItems(page.byId('task-fields'), items);
			renderTaskButtons();
			state.snapshot = currentJson();
			log('task ' + state.task.taskId + ' rendered with ' + items.length + ' fields');
		},

		loadAndRenderPreference: function (settingsJson, markupJson, userJson, isMultiple) {
			reset();
			state.settings = parse(settingsJson, {}) || {};
			state.values = state.settings;
			state.markup = parse(markupJson, {}) || {};
			state.user = parse(userJson, {}) || {};
			state.premium = state.user.accessType === 1;
			setMode('preference');

			var items = collectItems(state.markup, []);
			fillDefaults(items);
			renderItems(page.byId('pref-fields'), items);
			page.show(page.byId('pref-empty'), items.length === 0);
			page.show(page.byId('pref-multiple'), isTrue(isMultiple));
			state.snapshot = currentJson();
			log('preference rendered with ' + items.length + ' fields');
		},

		/** Keeps the task's edits; the app calls it when the task screen closes. */
		save: function () {
			if (state.mode !== 'dodetail' || !state.task) {
				return;
			}
			var json = currentJson();
			if (json !== state.snapshot) {
				state.snapshot = json;
				page.call('saveTask', json);
			}
		},

		/** Hands the settings to the app, which stores them and closes the screen. */
		savePref: function () {
			if (state.mode !== 'preference' || !state.settings) {
				page.call('close');
				return;
			}
			page.call('savePreferences', JSON.stringify(state.settings));
		},

		premiumAccountCallback: function (elementId, ok) {
			if (!isTrue(ok)) {
				return;
			}
			state.unlocked[elementId] = true;
			if (elementId === 'doit' && state.task) {
				renderTaskButtons();
			}
			var entry = findEntry(elementId);
			if (entry) {
				renderEntry(entry);
			}
		},

		actionPermissionCallback: function (elementId, ok) {
			var entry = findEntry(elementId);
			if (!entry) {
				return;
			}
			setAction(entry.item.actionId, isTrue(ok));
			renderEntry(entry);
		}
	};

	/** Runs fn with the entry waiting for a picker, if any, and clears the wait. */
	function answer(fn) {
		var entry = state.pending;
		state.pending = null;
		if (entry && fn) {
			fn(entry);
			renderEntry(entry);
		}
	}

	EDO.webdo.ui = {
		setDate: function (text) {
			answer(function (entry) {
				var seconds = parsePickedDate(text);
				if (seconds !== null) {
					state.values[entry.item.field] = seconds;
				}
			});
		},
		cancelDate: function () {
			answer(null);
		},
		selectedAccount: function (name, type) {
			if (arguments.length === 0) {
				answer(null);
				return;
			}
			answer(function (entry) {
				state.values[entry.item.field] = name;
				state.values[entry.item.typeField || 'accountType'] = type;
			});
		},
		saveWheelPicker: function (index) {
			answer(function (entry) {
				var option = optionList(entry.item)[Number(index)];
				if (option) {
					state.values[entry.item.field] = option.value;
				}
			});
		},
		cancelWheelPicker: function () {
			answer(null);
		},
		selectMenu: function (index, label) {
			answer(function (entry) {
				state.values[entry.item.field] = label;
			});
		},
		cancelMenu: function () {
			answer(null);
		},
		okClicked: function () {
			log('dialog ok');
		},
		cancelClicked: function () {
			log('dialog cancel');
		},
		didPickContact: function (value, name) {
			answer(function (entry) {
				state.values[entry.item.field] = value;
				if (entry.item.nameField) {
					state.values[entry.item.nameField] = name;
				}
			});
		},
		cancelPickContact: function () {
			answer(null);
		},

		/** Shows an image over the whole screen; the app hides its title bar meanwhile. */
		showPhoto: function (url) {
			page.byId('photo-img').src = url;
			page.show(page.byId('photo'), true);
			page.call('hideTopBar', 'true');
		},
		/** Tapping the photo closes it and gives the title bar back. */
		closePhoto: function () {
			page.show(page.byId('photo'), false);
			page.call('hideTopBar', 'false');
		},
		/** The app's Back closed the photo (and already showed its title bar). */
		photoViewerExitFullScreen: function () {
			page.show(page.byId('photo'), false);
		},

		/** Forgets the task or settings shown; the web view waits for the next screen. */
		clear: function () {
			reset();
			page.byId('task-header').innerHTML = '';
			page.byId('task-fields').innerHTML = '';
			page.byId('task-buttons').innerHTML = '';
			page.byId('pref-fields').innerHTML = '';
			page.show(page.byId('pref-empty'), false);
			page.show(page.byId('pref-multiple'), false);
			page.show(page.byId('photo'), false);
		}
	};

	EDO.location = {
		/** The device location from refreshLocation, for the location field that asked. */
		updateCurrentLocation: function (lat, lng) {
			var entry = state.pending;
			if (!entry || entry.item.type !== 'location') {
				log('location ' + lat + ',' + lng + ' not asked for');
				return;
			}
			answer(function (e) {
				state.values[e.item.field] = {address: lat + ', ' + lng, latitude: String(lat), longitude: String(lng)};
			});
		}
	};

	EDO.helpers = {
		turnOffLog: function () {
			logOn = false;
		}
	};
})();
