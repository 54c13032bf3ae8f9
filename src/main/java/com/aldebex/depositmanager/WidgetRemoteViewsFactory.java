/*
 * Supplies the rows of the deposit list widget from the list shared through GlobalTools. On
 * creation and on every data-change notice, the list is loaded from the deposit list file only
 * when it is null or empty; if it already holds items, it is used as is. getViewAt fills one row
 * per deposit with name, amount with currency, end date and rate, and marks past end dates in red.
 */
package com.aldebex.depositmanager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Date;

public class WidgetRemoteViewsFactory implements
		RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	/**
	 * Only logged; no row depends on it, so every widget instance shows the same list.
	 */
	private int appWidgetId;

	public WidgetRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		Log.d(WidgetRemoteViewsFactory.class.getSimpleName(),
				String.valueOf(appWidgetId));
	}

	/**
	 * For example, if the app has already filled the shared list with 3 items, nothing is read and
	 * the widget shows those 3.
	 */
	private void updateWidgetListView() {
		if (GlobalTools.depositListItems == null
				|| GlobalTools.depositListItems.isEmpty()) {
			GlobalTools.xmlReadDepositListValues(context,
					HomeActivity.DEPOSITLIST_FILE);
		}

	}

	@Override
	public int getCount() {
		return GlobalTools.depositListItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_list_item);
		// The size is read before the try so the log can report it when the position is out of
		// range.
		int size = GlobalTools.depositListItems.size();
		try {
			final DepositListItem li = GlobalTools.depositListItems
					.get(position);

			// -- DEPOSIT NAME --
			remoteView.setTextViewText(R.id.name,
					GlobalTools.getTextDepositName(li));

			// -- DEPOSIT SUMMA --
			remoteView.setTextViewText(
					R.id.summa,
					HomeActivity.getStringForShortView(li.depositSumma) + " "
							+ li.depositValuta);

			// -- END DATE and PERCENT --
			remoteView.setTextViewText(R.id.prop,
					GlobalTools.dateFormatShort.format(li.EndDate));
			remoteView.setTextViewText(R.id.percent,
					HomeActivity.getStringForLongView(li.depositPercent) + "%");

			// -- WARNING for an expired deposit --
			Date curDate = new Date();
			// The end date is compared with the current moment, so a deposit ending earlier today
			// already counts as expired and shows red.
			if (li.EndDate.before(curDate)) {
				remoteView.setTextColor(R.id.prop, context.getResources()
						.getColor(R.color.red));
			} else {
				remoteView.setTextColor(R.id.prop, context.getResources()
						.getColor(R.color.white));
			}

		} catch (Exception e) {
			// A failure is logged with position and size, and the row is returned as filled so
			// far, so one bad item does not stop the list.
			Log.e(GlobalTools.LOG_TAG, "position = " + position + "size="
					+ size, e);
		}
		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, and these shift when items are added or removed, so they are not
		// reported as stable.
		return false;
	}

	@Override
	public void onCreate() {
		updateWidgetListView();
	}

	@Override
	public void onDataSetChanged() {
		updateWidgetListView();
	}

	@Override
	public void onDestroy() {
	}
}
