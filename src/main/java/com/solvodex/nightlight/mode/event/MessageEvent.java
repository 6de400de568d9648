/*
 * Event pairing a switch type with a payload object; the constructor rejects null for either, and
 * there are no setters, so neither getter returns null.
 */
package com.solvodex.nightlight.mode.event;

import com.solvodex.nightlight.mode.common.EventTypes;

import java.util.Objects;

public final class MessageEvent {
	private Object item;
	private EventTypes.SwitchType eventType;

	public MessageEvent(EventTypes.SwitchType eventType, Object item) {
		Objects.requireNonNull(eventType, "eventType");
		Objects.requireNonNull(item, "item");
		this.eventType = eventType;
		this.item = item;
	}

	public final Object getItem() {
		return this.item;
	}

	public final EventTypes.SwitchType getEventType() {
		return this.eventType;
	}
}
