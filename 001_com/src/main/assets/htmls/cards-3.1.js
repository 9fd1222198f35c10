/*
 * Script of the feed cards. EdoUtilities.composeCardHtml sets the globals appVersion, osType, hasQuickAction,
 * taskId and payload (the task payload) after this file; the card markup calls loadMainImage(url) right after
 * its #main-image element.
 */

/** Shows url in #main-image; an empty or unfilled url, or payload.noCardImage, leaves a text-only card. */
function loadMainImage(url) {
	var image = document.getElementById('main-image');
	if (!image) {
		return;
	}
	var card = document.getElementById('card-container');
	var noImage = typeof payload === 'object' && payload !== null
			&& (payload.noCardImage === true || payload.noCardImage === 'true');
	if (!url || url.indexOf('${') >= 0 || noImage) {
		if (card) {
			card.classList.add('no-image');
		}
		return;
	}
	image.style.backgroundImage = 'url("' + String(url).replace(/"/g, '%22') + '")';
}

document.addEventListener('DOMContentLoaded', function () {
	// the app draws its quick-action bar right below cards that have one
	if (typeof hasQuickAction !== 'undefined' && hasQuickAction) {
		document.body.classList.add('quick-action');
	}
});
