/*
 * Binds Whisp objects to list rows, using a separate layout for replies and reporting two view
 * types so that recycled rows are only reused for the same kind. The fonts and the server date
 * parser are built once in the constructor and shared by every bind. Each bind sets the text, the
 * author's nick and a relative time parsed as UTC, and it shows or hides the attached image. It
 * also installs tap handlers that open the reply editor for a result, the report screen, or a full
 * image view.
 */
package cz.peldedex.contracts.android.whisperscorners.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.NewWhispActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.ReportActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.ViewImageActivity;
import cz.peldedex.contracts.android.whisperscorners.model.Whisp;
import cz.peldedex.contracts.android.whisperscorners.utils.Constants;
import cz.peldedex.contracts.android.whisperscorners.utils.PrettyDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WhispsAdapter extends ArrayAdapter<Whisp> {
	private final Context context;
	private final Activity activity;
	private final Typeface fontItalic, fontRegular, fontBold;

	/**
	 * One formatter instance serves every row, and its time zone is reset to UTC right before each
	 * parse.
	 */
	private final SimpleDateFormat formatter;

	public WhispsAdapter(Context context, Activity activity, ArrayList<Whisp> whisps) {
		super(context, R.layout.whisp, whisps);
		this.context = context;
		this.activity = activity;

		// set fonts
		this.fontItalic = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.italic_font));
		this.fontRegular = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.regular_font));
		this.fontBold = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.bold_font));

		// set time formatter
		formatter = new SimpleDateFormat(Constants.SERVER_DATE_FORMAT, Locale.ENGLISH);
	}

	// replies and plain whisps use different layouts, so keep their recycled views apart
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Whisp item = getItem(position);
		// Replies map to type 1 and everything else, including a null item, maps to type 0; these
		// values must stay below the count of 2 returned above.
		return item != null && item.isReply() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Whisp whisp = getItem(position);
		ViewHolder viewHolder; // view lookup cache stored in tag
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// The layout is picked by the same isReply test as getItemViewType, so a recycled
			// convertView, which the list only hands back for the same view type, already has the
			// right layout.
			if (whisp.isReply()) {
				convertView = inflater.inflate(R.layout.whisp_reply, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.whisp, parent, false);
			}

			viewHolder.user = (TextView) convertView.findViewById(R.id.whisp_user);
			viewHolder.text = (TextView) convertView.findViewById(R.id.whisp_text);
			viewHolder.time = (TextView) convertView.findViewById(R.id.whisp_time);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.whisp_image);
			viewHolder.reply = (ImageView) convertView.findViewById(R.id.reply);
			viewHolder.report = (ImageView) convertView.findViewById(R.id.report);

			// Typefaces are applied only when a row is inflated, since recycled rows keep them.
			viewHolder.time.setTypeface(fontItalic);
			viewHolder.text.setTypeface(fontRegular);
			viewHolder.user.setTypeface(fontBold);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// set text
		viewHolder.text.setText(whisp.getContent());
		viewHolder.user.setText(whisp.getUser().getNick());

		// display time
		String dateString = whisp.getTime();
		// If the time cannot be parsed, the stack trace is printed and date stays null, and that
		// null is passed on to PrettyDate.
		Date date = null;
		try {
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		viewHolder.time.setText(new PrettyDate(context, date).toString());

		// on reply click
		viewHolder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int whispId = whisp.getId();

				Intent newReply = new Intent(getContext(), NewWhispActivity.class);
				newReply.putExtra(NewWhispActivity.WHISP_ID, whispId);
				// The reply editor is opened for a result with request code POSTED, which the hosting
				// activity has to handle.
				activity.startActivityForResult(newReply, NewWhispActivity.POSTED);
			}
		});

		viewHolder.report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int whispId = whisp.getId();

				// Reporting is a plain start with no result, unlike replying.
				Intent report = new Intent(getContext(), ReportActivity.class);
				report.putExtra(CornerDetailActivity.WHISP_ID, whispId);
				activity.startActivity(report);
			}
		});

		// has image?
		if (whisp.getImageLink() != null) {
			// set image
			viewHolder.image.setVisibility(View.VISIBLE);
			// Picasso loads the image from the link asynchronously into the view.
			Picasso.with(this.getContext()).load(whisp.getImageLink()).into(viewHolder.image);

			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent viewImage = new Intent(getContext(), ViewImageActivity.class);
					viewImage.putExtra(ViewImageActivity.TEXT, whisp.getContent());
					viewImage.putExtra(ViewImageActivity.IMAGE_URL, whisp.getImageLink());
					// The activity is started from getContext() rather than from the Activity, and
					// this flag lets that start succeed when the context is not an Activity.
					viewImage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(viewImage);
				}
			});
		} else {
			// Rows without a link hide the image view, which a recycled row may have made visible
			// for an earlier whisp.
			viewHolder.image.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView user;
		TextView text;
		TextView time;
		ImageView image;
		ImageView reply;
		ImageView report;
	}
}
