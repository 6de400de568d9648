package com.solvodex.nightlight.mode.event;

import com.solvodex.nightlight.mode.common.EventTypes;

import kotlin.jvm.internal.Intrinsics;

public final class MessageEvent {
	private Object item;
	private EventTypes.SwitchType eventType;

	/**
	 * Both arguments are checked, so a null type or item throws here.
	 */
	public MessageEvent(EventTypes.SwitchType eventType, Object item) {
		Intrinsics.checkParameterIsNotNull(eventType, "eventType");
		Intrinsics.checkParameterIsNotNull(item, "item");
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
