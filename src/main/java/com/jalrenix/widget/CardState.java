package com.jalrenix.widget;

final class CardState {
	/**
	 * Starts with a zero count and no current or pending card.
	 */
	int count = 0;
	WidgetCard currentCard = null;
	WidgetCard pendingCard = null;

	CardState(WidgetService service) {}

	/** Clears the pending card of the given state. */
	static WidgetCard clearPendingCard(CardState state, WidgetCard card) {
		state.pendingCard = null;
		return null;
	}
}
