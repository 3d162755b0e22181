package com.jalrenix.widget;

final class CardState {
	/**
	 * Starts on card 0, with no current or pending card.
	 */
	int currentCardNumber = 0;
	WidgetCard currentCard = null;
	WidgetCard pendingCard = null;

	CardState(WidgetService service) {}

	/** Clears the pending card of the given state. */
	static WidgetCard clearPendingCard(CardState state, WidgetCard card) {
		state.pendingCard = null;
		return null;
	}
}
