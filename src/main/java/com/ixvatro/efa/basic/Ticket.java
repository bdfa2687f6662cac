package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * A fare offered for a trip or a leg. A negative fare means the price is not known.
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	private float fare = -1f;
	private String currency = "EUR";
	private String key = "";
	private String units = null;
	private String unitName = null;
	private String trafficNetworkId = null;

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public float getFare() {
		return fare;
	}

	public void setFare(float fare) {
		this.fare = fare;
	}

	/**
	 * The fare as a price in the ticket's currency and the device locale, e.g. "€2.90".
	 */
	public String getFormattedFare() {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currency));
		return format.format(fare);
	}

	/**
	 * The tariff key of the ticket, e.g. "TAGESKARTE_FAHRRAD" for the day ticket for a bike.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * The number of tariff units (zones), as text.
	 */
	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}
}
