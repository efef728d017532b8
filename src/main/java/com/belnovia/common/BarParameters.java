package com.belnovia.common;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

/**
 * Converts three percentage strings into bar weights and label weights for one delay bar graph.
 */
public class BarParameters
{
	public String onTimeText;
	public String delayText;
	public String majorDelayText;

	public float ontime;
	public float delay;
	public float majorDelay;

	public float ontimeTextWeight;
	public float delayTextWeight;
	public float majorDelayTextWeight;

	// The structures used here for the bar graph use weights to control the
	// width of
	// the elements . In theory, you could create a widget which would take into
	// account
	// that small values should have some minimum width.
	// Here, we have the added problem that the sum of the weights needs to be
	// unit. Any
	// adjustment we make to any one element (to allow for minimum value rules)
	// must be
	// compensated for by adjustments to other elements. So the algorithm was
	// simplified
	// by indentifying (as a case) which element was the last value and then
	// adjusting
	// only elements that come before that in the ordering.

	public BarParameters(String ontimes, String delays, String majordelays)
	{
		// The inputs must be numeric strings. Float.parseFloat throws NumberFormatException on
		// other text and NullPointerException on null.
		onTimeText = ontimes + "%";
		ontimeTextWeight = ontime = Float.parseFloat(ontimes) / 100.0f;
		delayText = delays + "%";
		delayTextWeight = delay = Float.parseFloat(delays) / 100.0f;
		majorDelayText = majordelays + "%";
		majorDelay = Float.parseFloat(majordelays) / 100.0f;
		majorDelayTextWeight = majorDelay;

		// last ends up as the index of the largest value (0 on-time, 1 delay, 2 major delay). Ties
		// go to the later index, and with all three values at 0 it is 2.
		int last = 0;

		if (delay < ontime)
		{
			if (majorDelay < ontime)
			{
				last = 0;
			}
			else
			{
				last = 2;
			}
		}
		else
		{
			if (majorDelay < delay)
			{
				last = 1;
			}
			else
				last = 2;
		}

		// adjust the weights down as needed to allow minimum values
		float REDUCEFACTOR = 1.0f;
		float minamount = 0.01f;
		float amount = 0.0f;

		// Each value below 1% gets a 1% label weight. The difference is taken only from the label
		// weight of the largest element, so the label weights still sum to the same total as the
		// raw values. Example: 95, 5, 0 gives last = 0, and the label weights become 0.94, 0.05
		// and 0.01.
		if (ontime < minamount)
		{
			// When the largest element is itself under 1%, nothing is subtracted to compensate,
			// and its own weight is simply raised to 1%.
			amount = minamount - ontime;
			ontimeTextWeight = minamount;

			if (last == 1)
			{
				delayTextWeight -= amount * REDUCEFACTOR;
			}
			else if (last == 2)
			{
				majorDelayTextWeight -= amount * REDUCEFACTOR;
			}
		}
		if (delay < minamount)
		{
			amount = minamount - delay;
			delayTextWeight = minamount;

			if (last == 0)
			{
				ontimeTextWeight -= amount * REDUCEFACTOR;
			}
			else if (last == 2)
			{
				majorDelayTextWeight -= amount * REDUCEFACTOR;
			}
		}

		if (majorDelay < minamount)
		{
			amount = minamount - majorDelay;
			majorDelayTextWeight = minamount;

			if (last == 0)
			{
				ontimeTextWeight -= amount * REDUCEFACTOR;
			}
			else if (last == 1)
			{
				delayTextWeight -= amount * REDUCEFACTOR;
			}
		}
	}

	/**
	 * Fills the departure and arrival bar graphs from apdAirport, or shows a loading or no-data
	 * message when it or its departures statistic is null. The views looked up here must exist in
	 * rv, except asOf, which may be missing.
	 */
	public static void setupDelaysBars(View rv, ApdAirport apdAirport, String asOfstr, boolean displayLoadingMessage)
	{
		// Figure out status of delays container

		final TextView departuresIsLowTraffic = rv.findViewById(R.id.departures_lowtraffic);
		final View departuresBargraph = rv.findViewById(R.id.departures_bargraph);
		final TextView arrivalsIsLowTraffic = rv.findViewById(R.id.arrivals_lowtraffic);
		final View arrivalsBargraph = rv.findViewById(R.id.arrivals_bargraph);

		final ImageView departuresGreen = (ImageView)rv.findViewById(R.id.departures_green);
		final TextView departuresGreenNumber = rv.findViewById(R.id.departures_percent_green);
		final ImageView departuresYellow = (ImageView)rv.findViewById(R.id.departures_yellow);
		final TextView departuresYellowNumber = rv.findViewById(R.id.departures_percent_yellow);
		final ImageView departuresRed = (ImageView)rv.findViewById(R.id.departures_red);
		final TextView departuresRedNumber = rv.findViewById(R.id.departures_percent_red);

		final ImageView arrivalsGreen = (ImageView)rv.findViewById(R.id.arrivals_green);
		final TextView arrivalsGreenNumber = rv.findViewById(R.id.arrivals_percent_green);
		final ImageView arrivalsYellow = (ImageView)rv.findViewById(R.id.arrivals_yellow);
		final TextView arrivalsYellowNumber = rv.findViewById(R.id.arrivals_percent_yellow);
		final ImageView arrivalsRed = (ImageView)rv.findViewById(R.id.arrivals_red);
		final TextView arrivalsRedNumber = rv.findViewById(R.id.arrivals_percent_red);

		final TextView asOf = rv.findViewById(R.id.airportdelays_asof);
		final View delaysContainer = rv.findViewById(R.id.delays);
		final View airportDelaysGroupContainer = rv.findViewById(R.id.airportdelays_group);

		if (apdAirport == null || apdAirport.getDeparturesStatistics() == null)
		{
			// No airport data or departures statistic: show a loading or no-data message instead of the graphs

			delaysContainer.setVisibility(View.VISIBLE);
			airportDelaysGroupContainer.setVisibility(View.VISIBLE);

			// Departure
			departuresIsLowTraffic.setVisibility(View.VISIBLE);
			if (displayLoadingMessage)
				departuresIsLowTraffic.setText(rv.getContext().getString(R.string.loading));
			else
				departuresIsLowTraffic.setText(rv.getContext().getString(R.string.nodataavailable));
			// On tablets the graph is removed from layout. Elsewhere it stays INVISIBLE so the
			// message keeps the graph's height.
			if (Util.isTablet(rv.getContext()))
			{
				departuresBargraph.setVisibility(View.GONE);
			}
			else
			{
				// set visibility to INVISIBLE rather than GONE so message with correct height shows
				departuresBargraph.setVisibility(View.INVISIBLE);
			}
				
			// Arrival
			arrivalsIsLowTraffic.setVisibility(View.VISIBLE);
			if (displayLoadingMessage)
				arrivalsIsLowTraffic.setText(rv.getContext().getString(R.string.loading));
			else
				arrivalsIsLowTraffic.setText(rv.getContext().getString(R.string.nodataavailable));
			if (Util.isTablet(rv.getContext()))
			{
				arrivalsBargraph.setVisibility(View.GONE);
			}
			else
			{
				// set visibility to INVISIBLE rather than GONE so message with correct height shows
				arrivalsBargraph.setVisibility(View.INVISIBLE);
			}

			// As of
			if (asOf != null)
			{
				asOf.setVisibility(View.VISIBLE);
				asOf.setText(rv.getContext().getString(R.string.unavailable));
			}
		}
		else
		{
			delaysContainer.setVisibility(View.VISIBLE);
			airportDelaysGroupContainer.setVisibility(View.VISIBLE);

			// A "LowTraffic" category, compared case-insensitively, replaces the graph with a
			// message.
			if (apdAirport.getDeparturesStatistics().getCategory().equalsIgnoreCase("LowTraffic"))
			{
				departuresIsLowTraffic.setVisibility(View.VISIBLE);
				departuresIsLowTraffic.setText(rv.getContext().getString(R.string.lowtraffic_message));
				if (Util.isTablet(rv.getContext()))
				{
					departuresBargraph.setVisibility(View.GONE);
				}
				else
				{
					// set visibility to INVISIBLE rather than GONE so message with correct height shows
					departuresBargraph.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				departuresIsLowTraffic.setVisibility(View.GONE);
				departuresBargraph.setVisibility(View.VISIBLE);

				// Delay values 1, 2 and 3 map in that order to on-time, delay and major delay.
				// BarParameters depends on this order.
				String minutesOnTime = apdAirport.getDeparturesStatistics().getDelayValue(1).getValue();
				String minutesDelay = apdAirport.getDeparturesStatistics().getDelayValue(2).getValue();
				String minutesMajorDelay = apdAirport.getDeparturesStatistics().getDelayValue(3).getValue();
				
				BarParameters bp = new BarParameters(minutesOnTime, minutesDelay, minutesMajorDelay);

				// change the weights associated with the bars and labels

				LinearLayout.LayoutParams param = null;

				param = (LinearLayout.LayoutParams)departuresGreen.getLayoutParams();
				// The bars use the raw fractions as weights, so their widths stay proportional.
				// The labels below use the adjusted weights so that small labels keep some width.
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.ontime);
				departuresGreen.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.ontimeTextWeight);
				departuresGreenNumber.setLayoutParams(param);
				departuresGreenNumber.setText(bp.onTimeText);

				param = (LinearLayout.LayoutParams)departuresGreen.getLayoutParams();
				// The yellow and red bars take their height from the green bar's params, so all
				// three share its height.
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.delay);
				departuresYellow.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.delayTextWeight);
				departuresYellowNumber.setLayoutParams(param);
				departuresYellowNumber.setText(bp.delayText);
				departuresYellowNumber.setGravity(Gravity.CENTER);

				param = (LinearLayout.LayoutParams)departuresGreen.getLayoutParams();
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.majorDelay);
				departuresRed.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.majorDelayTextWeight);
				departuresRedNumber.setLayoutParams(param);
				departuresRedNumber.setText(bp.majorDelayText);
				departuresRedNumber.setGravity(Gravity.RIGHT);
			}

			if (apdAirport.getArrivalsStatistics().getCategory().equalsIgnoreCase("LowTraffic"))
			{
				arrivalsIsLowTraffic.setVisibility(View.VISIBLE);
				arrivalsIsLowTraffic.setText(rv.getContext().getString(R.string.lowtraffic_message));
				if (Util.isTablet(rv.getContext()))
				{
					arrivalsBargraph.setVisibility(View.GONE);
				}
				else
				{
					// set visibility to INVISIBLE rather than GONE so message with correct height shows
					arrivalsBargraph.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				arrivalsIsLowTraffic.setVisibility(View.GONE);
				arrivalsBargraph.setVisibility(View.VISIBLE);

				String minutesOnTime = apdAirport.getArrivalsStatistics().getDelayValue(1).getValue();
				String minutesDelay = apdAirport.getArrivalsStatistics().getDelayValue(2).getValue();
				String minutesMajorDelay = apdAirport.getArrivalsStatistics().getDelayValue(3).getValue();
	
				BarParameters bp = new BarParameters(minutesOnTime, minutesDelay, minutesMajorDelay);
	
				// change the weights associated with the bars and labels
	
				LinearLayout.LayoutParams param = null;
	
				param = (LinearLayout.LayoutParams)arrivalsGreen.getLayoutParams();
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.ontime);
				arrivalsGreen.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.ontimeTextWeight);
				arrivalsGreenNumber.setLayoutParams(param);
				arrivalsGreenNumber.setText(bp.onTimeText);
	
				param = (LinearLayout.LayoutParams)arrivalsGreen.getLayoutParams();
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.delay);
				arrivalsYellow.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.delayTextWeight);
				arrivalsYellowNumber.setLayoutParams(param);
				arrivalsYellowNumber.setText(bp.delayText);
				arrivalsYellowNumber.setGravity(Gravity.CENTER);
	
				param = (LinearLayout.LayoutParams)arrivalsGreen.getLayoutParams();
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, param.height, bp.majorDelay);
				arrivalsRed.setLayoutParams(param);
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, bp.majorDelayTextWeight);
				arrivalsRedNumber.setLayoutParams(param);
				arrivalsRedNumber.setText(bp.majorDelayText);
				arrivalsRedNumber.setGravity(Gravity.RIGHT);
			}
			
			// As of
			if (asOf != null)
			{
				asOf.setVisibility(View.VISIBLE);
				// asOfstr is shown as given after the prefix; a null value appears as "null".
				asOf.setText("As of: " + asOfstr);
			}
		}
	}
}
