/*
 * Builds the Home tab from the server's "home" JSON answer. load clears the box and either redraws
 * the static cached answer or asks the server again. A successful reply updates the shared cache
 * and its timestamp, then calls draw. draw adds cards in a fixed order: alerts, an account status
 * card, a stats grid, the forwarding number, contacts access, setup links and a retention line.
 * The static newest reference ties each reply to the most recently constructed instance, so a
 * reply for a replaced box is ignored, and rest fills the status card's closing lines.
 */
package io.local.screener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Home tab: alerts, account status, the last 30 days' numbers, the forwarding number,
 * contacts access and setup links, drawn as cards into {@code box}.
 */
public final class HomeCards {
	// The last "home" answer from the server, shared by every Home built after it.
	public static JSONObject last;
	// When {@link #last} arrived, in elapsedRealtime milliseconds.
	public static long loadedAt;
	/** The box of the Home built most recently; answers meant for an older box are dropped. */
	public static WeakReference<LinearLayout> newest = new WeakReference<>(null);

	public final MainActivity a;
	public final LinearLayout box;

	/**
	 * Building an instance makes b the newest box, so any reply still pending for an earlier
	 * instance is dropped from here on.
	 */
	public HomeCards(MainActivity a, LinearLayout b) { this.a = a; box = b; newest = new WeakReference<>(b); }

	public final void add(View v) {
		Ui.add(box, v, 14);
	}

	/** @param wasForced true always asks the server again; false reuses an answer younger than a minute. */
	public final void load(boolean wasForced) {
		box.removeAllViews();
		// The 60 000 ms limit is inclusive: an answer 45 000 ms old is redrawn with no request,
		// while one 60 001 ms old is fetched again.
		if (!wasForced && last != null && SystemClock.elapsedRealtime() - loadedAt <= 60_000L) {
			draw(last);
			return;
		}
		// When forced or stale, an older answer is still drawn at once so the tab is not empty
		// while waiting; the loading view appears only when nothing has ever loaded.
		final JSONObject cached = last;
		if (cached != null) draw(cached);
		else box.addView(Ui.loading(a));

		MemberApi.run(a, new MemberApi.Task() {
			@Override
			public Object run() throws MemberApi.Problem {
				return MemberApi.get(a, "home");
			}
		}, new MemberApi.Done() {
			@Override
			public void done(Object out, MemberApi.Problem err) {
				// The box this was asked for is no longer the one on screen.
				if (newest.get() != box) return;
				// Clears the interim content, either the cached cards or the loading view, before
				// the result is drawn.
				box.removeAllViews();
				if (err != null) {
					// On failure the older answer stays visible, and the sign-in view or error
					// card is inserted above it at index 0.
					if (last != null) draw(last);
					// Session expired: offer sign-in instead of an error banner.
					if ("sign_in".equals(err.code)) {
						Screen account = new SignInHelper(a);
						View gone = account.signInView(new Runnable() {
									@Override
									public void run() {
										// After signing in, a forced load fetches a fresh answer
										// rather than reusing the cache.
										load(true);
									}
								});
						box.addView(gone, 0);
						return;
					}
					LinearLayout card = new LinearLayout(a);
					card.setOrientation(LinearLayout.VERTICAL);
					card.addView(Ui.banner(a, err.getMessage(), true));
					Ui.add(card, Ui.button(a, a.getString(R.string.try_again), 2,
							true, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									load(true);
								}
							}), 10);
					box.addView(card, 0, Ui.gap(a, 0));
					return;
				}
				// Only a success updates the cache and its time, so a failed request leaves the
				// older answer and its age in place.
				last = (JSONObject) out;
				loadedAt = SystemClock.elapsedRealtime();
				draw(last);
			}
		});
	}

	public final void draw(final JSONObject out) {
		JSONArray alerts = out.optJSONArray("alerts");
		if (alerts != null) for (int i = 0; i < alerts.length(); i++) {
			// Entries that are not JSON objects are skipped, and each remaining alert becomes its
			// own warning card.
			JSONObject alert = alerts.optJSONObject(i);
			if (alert == null) continue;
			LinearLayout al = Ui.card(a, R.color.nx_warn_soft);

			al.addView(Ui.bold(a, Screen.str(alert, "title")));
			Ui.add(al, Ui.body(a, Screen.str(alert, "text")), 6);
			add(al);
		}

		String step = Screen.str(out.optJSONObject("setup"), "state");
		String status = Screen.str(out, "status");
		// Both "active" and "past_due" count as a usable account; any other status, including an
		// empty one, gets the not-ready text.
		boolean setupDone = status.equals("active") || status.equals("past_due");
		boolean alertholder = out.optBoolean("payment_problem");
		// The card is green only when all three hold; for example, active plus working plus a
		// payment problem still gives the warning colour.
		LinearLayout card = Ui.card(a, (setupDone && step.equals("working") && !alertholder)
						? R.color.nx_ok_soft : R.color.nx_warn_soft);
		LinearLayout filled;
		if (!setupDone) {
			card.addView(Ui.heading(a, Screen.str(out, "status_name")));
			Ui.add(card, Ui.body(a, a.getString(R.string.account_not_ready)), 6);
			filled = rest(card, out, alertholder);
		} else if (step.equals("working")) {
			card.addView(Ui.heading(a, "✓ " + a.getString(R.string.looking_after_calls)));

			filled = rest(card, out, alertholder);
		} else if (step.equals("not_reaching")) {
			// With the activity's homeForwardingOff flag set, the prompt is hidden and the card
			// holds only rest's lines, if any.
			if (!a.homeForwardingOff) {
				card.addView(Ui.heading(a, a.getString(R.string.calls_not_reaching)));
				Ui.add(card, Ui.body(a, a.getString(R.string.calls_not_reaching_fix)), 6);
				Ui.add(card, Ui.button(a, a.getString(R.string.turn_back_on),
						1, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								a.openSetup(SetupScreen.FORWARDING);
							}
						}), 12);
			}
			filled = rest(card, out, alertholder);
		} else {
			// Any other setup state, including a missing one, shows the finish-setup prompt unless
			// homeFinishShown is set.
			if (!a.homeFinishShown) {
				card.addView(Ui.heading(a, a.getString(R.string.finish_setting_up)));
				Ui.add(card, Ui.body(a, a.getString(R.string.follow_setup_guide)), 6);
				Ui.add(card, Ui.button(a, a.getString(R.string.open_setup_guide),
						1, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								a.openSetup(SetupScreen.WALK);
							}
						}), 12);
			}
			filled = rest(card, out, alertholder);
		}
		// A null from rest means the card has no children, so no empty card is added.
		if (filled != null) add(filled);

		JSONObject stats = out.optJSONObject("stats");
		if (stats != null) {
			LinearLayout c = Ui.card(a, R.color.nx_card);
			c.addView(Ui.heading(a, a.getString(R.string.last_30_days)));
			GridLayout grid = new GridLayout(a);
			grid.setColumnCount(2);
			// Each row pairs a count with its label string id, and a missing key counts as 0; four
			// cells in two columns give a 2×2 grid.
			final int[][] cells = {{stats.optInt("spam"), R.string.stat_spam}, {stats.optInt("silent"), R.string.stat_silent},
					{stats.optInt("real"), R.string.stat_allowed}, {stats.optInt("voicemails"), R.string.stat_voicemails}};
			int gutter = Ui.dp(a, 6);
			for (int[] cl : cells) {
				LinearLayout tile = new LinearLayout(a);
				tile.setOrientation(LinearLayout.VERTICAL);
				tile.setBackground(Ui.rounded(a, a.getColor(R.color.nx_sunk), 0, 12, 0));
				int pad = Ui.dp(a, 12);
				tile.setPadding(pad, pad, pad, pad);
				tile.addView(Ui.text(a, String.valueOf(cl[0]), 32, Ui.font(a, R.font.fraunces_semibold, Typeface.BOLD),
						R.color.nx_text));
				tile.addView(Ui.mute(a, a.getString(cl[1])));
				tile.setContentDescription(cl[0] + " " + a.getString(cl[1]));
				// Weight 1 with width 0 makes the two columns share the grid's width equally.
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
				lp.width = 0;
				lp.setMargins(gutter, gutter, gutter, gutter);
				grid.addView(tile, lp);
			}
			LinearLayout.LayoutParams gp = Ui.gap(a, 8);
			// Negative side margins cancel the tiles' outer gutter, so the tile edges line up with
			// the rest of the card's content.
			gp.leftMargin = gp.rightMargin = -gutter;
			c.addView(grid, gp);
			add(c);
		}

		String number = Screen.str(out, "nexus_number_pretty");
		if (!number.isEmpty()) {
			LinearLayout numberCard = Ui.card(a, R.color.nx_card);
			numberCard.addView(Ui.heading(a, a.getString(R.string.your_nexus_number)));
			TextView num = Ui.title(a, number);
			num.setTextIsSelectable(true);
			Ui.add(numberCard, num, 6);
			// This local shadows the static field; a value of zero or less selects the "not
			// forwarded yet" text.
			long last = Screen.num(out, "last_forward_at");
			Ui.add(numberCard, Ui.mute(a, last > 0 ? a.getString(R.string.last_forwarded,
					Screen.when(a, last)) : a.getString(R.string.no_forwarded_yet)), 6);
			add(numberCard);
		}

		LinearLayout contacts = Ui.card(a, R.color.nx_card);
		contacts.addView(Ui.heading(a, a.getString(R.string.contacts)));
		// The permission is checked on every draw, so the text follows the current grant.
		Ui.add(contacts, Ui.body(a, a.getString(a.checkSelfPermission(
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ? R.string.contacts_ring_through
						: R.string.contacts_need_ok)), 6);
		add(contacts);

		// Uses the same active or past_due test as the status card, plus the "live" flag.
		boolean offered = out.optBoolean("live") && (Screen.str(out, "status").equals("active") || Screen.str(out, "status").equals("past_due"));
		if (offered) {
			LinearLayout setupCard = Ui.card(a, R.color.nx_card);
			setupCard.addView(Ui.heading(a, a.getString(R.string.your_setup)));
			Ui.add(setupCard, Ui.linkRow(a, a.getString(R.string.setup_guide),

					new View.OnClickListener() {
						@Override
						public void onClick(View x) {
							a.openSetup(SetupScreen.WALK);
						}
					}), 10);
			Ui.add(setupCard, Ui.linkRow(a, a.getString(R.string.am_i_set_up), new View.OnClickListener()

					{
						@Override
						public void onClick(View x) {
							a.openCheckup();
						}
					}), 10);
			add(setupCard);
		}

		// The retention line appears only for a positive day count, and a missing key counts as 0.
		int kept = out.optInt("retention_days", 0);
		if (kept > 0) add(Ui.mute(a, a.getString(R.string.kept_for_days, String.valueOf(kept))));
	}

	/** Adds the payment-problem and service-end lines; returns the card, or null when it holds nothing. */
	public final LinearLayout rest(LinearLayout holder, JSONObject from, boolean wentWrong) {
		if (wentWrong) {
			// A positive grace date is shown as a deadline; otherwise the general problem text is
			// used.
			long grace = Screen.num(from, "grace_until");
			Ui.add(holder, Ui.body(a, grace > 0
					? a.getString(R.string.account_problem_by, Screen.day(a, grace))
					: a.getString(R.string.account_problem)), 8);
		}
		long endsAt = Screen.num(from, "service_ends_at");
		if (endsAt > 0) Ui.add(holder, Ui.body(a, a.getString(R.string.service_ends_on,
				Screen.day(a, endsAt))), 8);
		// Every child counts, including the heading draw may have added. The not-ready and working
		// branches therefore always get the card back, and null occurs only when a hidden prompt
		// meets no payment problem and no end date.
		return holder.getChildCount() > 0 ? holder : null;
	}

	/** A Screen only to borrow its sign-in card from - it opens nothing. */
	public static final class SignInHelper extends Screen {
		public SignInHelper(MainActivity a) {
			super(a);
		}

		/**
		 * open does nothing, so the helper only serves load's sign-in view.
		 */
		@Override
		public final void open(boolean forced) {}
	}
}
