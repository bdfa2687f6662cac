/*
 * Checks how a train trip's tickets are shown and bought, driving MVVCyclePlannerActivity under
 * Robolectric against StandInServer and TicketShop. setUp resets the static TicketShop.paid flag
 * and the search globals. Each test then reaches its screen through searchTrainTrips, which ticks
 * only the second route type and waits for three cards, and through openTrainTripDetails, which
 * opens the first card. Tests that need other behaviour change AppConfig switches before that
 * search. They read results from the top overlay, its shown views or the latest alert dialog.
 */
package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settle;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.shown;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.text;
import static com.ixvatro.MDVCyclePlanner.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.ui.TicketListOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripDetailsOverlay;
import com.ixvatro.MDVCyclePlanner.ui.TripEventDetailsOverlay;
import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import server.StandInServer;
import ticketshop.TicketShop;

/**
 * Tickets from the main screen: the ticket line of a trip card, the ticket list from trip and
 * trip event details, and buying a ticket, which the stand-in ticket shop answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

	private MVVCyclePlannerActivity activity;

	@Before
	public void setUp() {
		StandInServer.start();
		// paid is static and one test here sets it to true, so it is reset to let every test begin
		// with purchases answered as unpaid.
		TicketShop.paid = false;
		activity = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		GlobalDataManager data = GlobalDataManager.getInstance();
		// These keys would otherwise keep what an earlier test saved, handing the search a via or
		// a time not meant for it.
		for (String key : new String[] { "Via", "DateTime", "DepartureOrArrivalTime" })
			data.removeGlobalValue(key);
		// Away from the stations, so that a trip rides to the train, takes it and rides on.
		data.saveGlobalValue("Origin", place("2000003", "Olympiapark"));
		data.saveGlobalValue("Destination", place("2000002", "Deutsches Museum"));
	}

	@Test
	public void theTicketLineOfACardShowsZonesFareAndTheBikeTicket() {
		AppConfig.getInstance().TripView_ShowTicketsUnitName = true;
		AppConfig.getInstance().TripView_ShowShoppingCartIcon = true;
		TextView line = (TextView) searchTrainTrips().get(0).findViewById(R.id.trip_ticket_info);
		// The pattern wants one digit and " / " before a fare with two decimals, then three
		// spaces, then the bike ticket; the text itself is the failure message.
		assertTrue(line.getText().toString(), line.getText().toString().matches("\\d / €\\d+\\.\\d\\d   \\+ €3\\.20 \\(Bike\\)"));
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
		// drawable, expected with TripView_ShowShoppingCartIcon on.
		assertNotNull(line.getCompoundDrawables()[2]);
	}

	@Test
	public void tripDetailsListTheTicketsOfTheTrip() {
		// The returned Trip is the card's own, so its first ticket's fare is what the summary and
		// the list must show.
		Trip trip = openTrainTripDetails();
		View details = activity.getTopOverlay();
		assertTrue(text(details, R.id.ticket_summary_text).endsWith(": " + trip.getTickets().get(0).getFormattedFare()));
		details.findViewById(R.id.ticket_list_button).performClick();
		settle();
		assertTrue(activity.getTopOverlay() instanceof TicketListOverlay);
		// texts joins the ticket_fare views one a line: the trip's first fare, then €3.20 for the
		// bike's day ticket.
		assertEquals(trip.getTickets().get(0).getFormattedFare() + "\n€3.20", texts(activity.getTopOverlay(), R.id.ticket_fare));
	}

	@Test
	public void aTicketOfATripEventIsRefusedUnpaidByTheShop() {
		openTrainTripDetails();
		for (View event : shown(activity.getTopOverlay(), TripEventView.class))
			if (((TripEventView) event).getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE)
				event.performClick();
		settle();
		assertTrue(activity.getTopOverlay() instanceof TripEventDetailsOverlay);
		activity.getTopOverlay().findViewById(R.id.ticket_button).performClick();
		settle();
		View row = shown(activity.getTopOverlay(), AvailableTicketsListView.class).get(0);
		// The row must hold exactly two children; its first child is the one clicked to buy.
		assertEquals(2, ((ViewGroup) row).getChildCount());

		((ViewGroup) row).getChildAt(0).performClick();
		// The shop's answer comes after the click, so the test polls until an alert dialog exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ticketing_purchase_failed), shadowOf(answer).getTitle().toString());
		assertEquals(activity.getString(R.string.ticketing_purchase_unpaid), shadowOf(answer).getMessage().toString());

		// Only a paid purchase issues the ticket.
		TicketShop.paid = true;
		((ViewGroup) row).getChildAt(0).performClick();
		// getLatestAlertDialog keeps returning the refusal until another dialog shows, so the wait
		// compares by identity with it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != answer);
		assertEquals(activity.getString(R.string.ticketing_purchase_done), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	// Rules

	@Test
	public void withPartialTripFaresEachLegListsItsOwnTickets() {
		// With partial trip fares on, the list gets one AvailableTicketsListView for each leg;
		// without them, as in the next test, the whole trip has one.
		AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation = true;
		openTrainTripDetails();
		activity.getTopOverlay().findViewById(R.id.ticket_list_button).performClick();
		settle();
		List<View> lists = shown(activity.getTopOverlay(), AvailableTicketsListView.class);
		// bike, train, bike: only the train has a fare
		assertEquals(3, lists.size());
		assertEquals(activity.getString(R.string.ticketing_no_tickets), ((TextView) ((ViewGroup) lists.get(0)).getChildAt(0)).getText().toString());
		assertEquals("Single ticket\nDay ticket for the bike", texts(lists.get(1), R.id.ticket_name));
		assertEquals(activity.getString(R.string.ticketing_no_tickets), ((TextView) ((ViewGroup) lists.get(2)).getChildAt(0)).getText().toString());
	}

	@Test
	public void withTicketShopsTheListShowsWhatTheShopsSell() {
		AppConfig.getInstance().Ticketing_Backends = new String[] { "MVV" };
		openTrainTripDetails();
		activity.getTopOverlay().findViewById(R.id.ticket_list_button).performClick();
		View list = activity.getTopOverlay();
		// The overlay is captured first so the wait keeps reading the same view while the shop's
		// answer fills it.
		waitFor(() -> shown(list, AvailableTicketsListView.class).size() == 1);
		// the trip's single and bike tickets, and the shop's day ticket for the same zones
		assertEquals("Single ticket\nDay ticket\nDay ticket for the bike", texts(list, R.id.ticket_name));
		Button buyAll = (Button) ((ViewGroup) list.findViewById(R.id.genericpurchase_container)).getChildAt(0);
		assertTrue(buyAll.isShown());
		assertTrue(buyAll.getText().toString().startsWith("Buy all (€"));
	}

	@Test
	public void theTicketButtonIsOnlyOfferedForAnEventWithAPaidTicket() {
		openTrainTripDetails();
		// the ride to the train, without tickets
		TripEvent bike = ((TripEventView) shown(activity.getTopOverlay(), TripEventView.class).get(0)).getTripEvent();
		boarding().performClick();
		settle();
		View eventDetails = activity.getTopOverlay();
		assertTrue(eventDetails.findViewById(R.id.ticket_button).isShown());
		// the same overlay in front again, for an event without tickets
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTripEvent", bike);
		((TripEventDetailsOverlay) eventDetails).onComingToFront();
		assertFalse(eventDetails.findViewById(R.id.ticket_button).isShown());
	}

	@Test
	public void aTicketListShownAgainWhileItsAnswerIsPendingListsEachPartOnce() {
		AppConfig.getInstance().Ticketing_Backends = new String[] { "MVV" };
		AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation = true;
		openTrainTripDetails();
		activity.getTopOverlay().findViewById(R.id.ticket_list_button).performClick();
		TicketListOverlay list = (TicketListOverlay) activity.getTopOverlay();
		// Sent to the background and back before any answer has arrived, as when the list is left
		// and shown again.
		list.onGoingInBackground();
		list.onComingToFront();
		// the ride to the train, the train and the ride on, each once with its own tickets
		waitFor(() -> shown(list, AvailableTicketsListView.class).size() == 3);
		// More time lets a late second answer land; the count is then taken again, so a leg listed
		// twice would raise it above three.
		settle(300);
		List<View> lists = shown(list, AvailableTicketsListView.class);
		assertEquals(3, lists.size());
		// texts gives an empty string when no shown view has ticket_name, as for both bike legs.
		assertEquals("", texts(lists.get(0), R.id.ticket_name));
		assertEquals("Single ticket\nDay ticket\nDay ticket for the bike", texts(lists.get(1), R.id.ticket_name));
		assertEquals("", texts(lists.get(2), R.id.ticket_name));
	}

	// helpers

	private List<View> searchTrainTrips() {
		// Only the second of the panel's boxes is ticked, the one TripsTest labels bike on public
		// transport, so every card is a train trip.
		List<View> boxes = shown(activity.getWindow().getDecorView(), CheckBox.class);
		((CheckBox) boxes.get(0)).setChecked(false);
		((CheckBox) boxes.get(1)).setChecked(true);
		((CheckBox) boxes.get(2)).setChecked(false);
		activity.findViewById(R.id.search_button).performClick();
		View overview = activity.getTopOverlay();
		waitFor(() -> shown(overview, TripView.class).size() == 3);
		return shown(overview, TripView.class);
	}

	private Trip openTrainTripDetails() {
		TripView card = (TripView) searchTrainTrips().get(0);
		card.performClick();
		// its events are added after its ticket summary, a few at a time
		waitFor(() -> activity.getTopOverlay() instanceof TripDetailsOverlay && activity.getTopOverlay().findViewById(R.id.ticket_group).isShown()
				&& boarding() != null);
		return card.getTrip();
	}

	/** The shown event of the trip details where the train is boarded, or null. */
	private View boarding() {
		for (View event : shown(activity.getTopOverlay(), TripEventView.class))
			if (((TripEventView) event).getTripEvent().getAction() == TripEvent.Action.ENTER_VEHICLE)
				return event;
		return null;
	}

	private static Odv place(String id, String name) {
		Odv odv = new Odv("MRCV");
		odv.setID(id);
		odv.setName(name);
		odv.setType("poi");
		return odv;
	}

	/** The texts of the shown views with the id, one a line. */
	private static String texts(View parent, int id) {
		StringBuilder texts = new StringBuilder();
		// The separator goes in only once the builder holds text, so there is no leading newline;
		// an empty first text leaves the builder empty, and the next text then gets no newline
		// either.
		for (View view : shown(parent, TextView.class))
			if (view.getId() == id)
				texts.append(texts.length() > 0 ? "\n" : "").append(((TextView) view).getText());
		return texts.toString();
	}
}
