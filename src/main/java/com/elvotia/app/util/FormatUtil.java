/*
 * Turns dates, byte counts and numbers into display text and builds document names from templates.
 * formatDate and formatDateTime return a localized today or yesterday word, a form with the year
 * for earlier years, or a shorter month-day form, checking isToday, isYesterday and isYearPass in
 * that order. All calls share the static formatters, and formatFloat changes the shared
 * DecimalFormat's fraction digits and rounding on each use, which later parseFloat calls also see.
 * formatDateTimeTemplate turns a name template into a SimpleDateFormat pattern by swapping each
 * regex match for the pattern the remote config lists for it.
 */
package com.elvotia.app.util;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSTemplatePattern;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class FormatUtil {
    /**
     * These patterns use the default locale at class load, so MMM month abbreviations follow that
     * locale.
     */
    static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    static DateFormat dateShortFormatter = new SimpleDateFormat("MMM-dd");
    static DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    static DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
    static DateFormat dateTimeShotFormatter = new SimpleDateFormat("MMM-dd, HH:mm");
    static DecimalFormat decimalFormatter = new DecimalFormat();

    /**
     * A date later in the current year, or in a future year, gets the short month-day form,
     * because isYearPass is true only for earlier years.
     */
    public static String formatDateTime(Date date) {
        if (isToday(date.getTime())) {
            return PSGlobal.PSLocalizedString(R.string.TODAY) + ", " + formatTime(date);
        } else if (isYesterday(date.getTime())) {
            return PSGlobal.PSLocalizedString(R.string.YESTERDAY) + ", " + formatTime(date);
        } else if (isYearPass(date.getTime())) {
            return dateTimeFormatter.format(date);
        } else {
            return dateTimeShotFormatter.format(date);
        }
    }

    public static String formatDate(Date date) {
        if (isToday(date.getTime())) {
            return PSGlobal.PSLocalizedString(R.string.TODAY);
        } else if (isYesterday(date.getTime())) {
            return PSGlobal.PSLocalizedString(R.string.YESTERDAY);
        } else if (isYearPass(date.getTime())) {
            return dateFormatter.format(date);
        } else {
            return dateShortFormatter.format(date);
        }
    }

    public static String formatTime(Date date) {
        return timeFormatter.format(date);
    }

    public static String formatDateTime(Date date, String pattern) {
        // A new formatter per call; an invalid pattern throws IllegalArgumentException from the
        // SimpleDateFormat constructor.
        DateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    /**
     * Settings persist on the shared formatter; minimum fraction digits stay at zero, so 8.50 with
     * two digits prints as 8.5, and grouping separators follow the default locale.
     */
    public static String formatFloat(float input, int maxFractionDigits, RoundingMode roundingMode) {
        decimalFormatter.setMaximumFractionDigits(maxFractionDigits);
        decimalFormatter.setRoundingMode(roundingMode);
        return decimalFormatter.format(input);
    }

    /**
     * Parses with the shared formatter in the default locale, so a comma decimal mark is read only
     * where that locale uses one; text after a valid number is ignored, and any exception returns
     * 0.
     */
    public static float parseFloat(String floatString) {
        if (decimalFormatter == null) decimalFormatter = new DecimalFormat();
        try {
            Number result = decimalFormatter.parse(floatString);
            return result.floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /**
     * Points are 1/72 inch: 595 x 842 pt shows as 210mm x 297mm (209.9 and 297.04 rounded half
     * up), and 612 x 792 pt as 8.5in x 11in. Any other unit prints the raw point values.
     */
    public String formatPaperSizeDesc(PSPaperSize size) {
        if ("mm".equals(size.unitDisplay)) {
            String w = formatFloat(size.widthInPoint * 25.4f / 72, 0, RoundingMode.HALF_UP);
            String h = formatFloat(size.heightInPoint * 25.4f / 72, 0, RoundingMode.HALF_UP);
            return w + "mm x " + h + "mm";
        } else if ("in".equals(size.unitDisplay)) {
            String w = formatFloat(size.widthInPoint / 72f, 2, RoundingMode.HALF_UP);
            String h = formatFloat(size.heightInPoint / 72f, 2, RoundingMode.HALF_UP);
            return w + "in x " + h + "in";
        } else {
            return size.widthInPoint + "pt x " + size.heightInPoint + "pt";
        }
    }

    /**
     * Rounds up, so 1536 bytes gives 2 KB and 1,500,000 bytes (1.4305 MB) gives 1.44 MB. Below
     * 1024 the count prints whole, with Byte for 0 or 1 and Bytes otherwise.
     */
    public static String formatPageSize(long fileSizeInByte) {
        if (fileSizeInByte >= 1048576) {
            return formatFloat((float) fileSizeInByte / 1048576, 2, RoundingMode.CEILING) + " MB";
        } else if (fileSizeInByte >= 1024) {
            return formatFloat((float) fileSizeInByte / 1024, 0, RoundingMode.CEILING) + " KB";
        } else {
            return formatFloat(fileSizeInByte, 2, RoundingMode.CEILING) + (fileSizeInByte <= 1 ? " Byte" : " Bytes");
        }

    }

    /**
     * Compares calendar fields in the default time zone, so it follows the device's local day, not
     * a 24-hour window.
     */
    public static boolean isToday(long when) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(when);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isYesterday(long when) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(when);
        // Calendar.add rolls month and year, so on the first of a month yesterday is the last day
        // of the previous month.
        c1.add(Calendar.DAY_OF_MONTH, -1);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Only the year number counts: a timestamp from the last evening of the previous year already
     * counts as past.
     */
    public static boolean isYearPass(long when) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(when);
        return c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR);
    }

    private static final Pattern PATTERN = Pattern.compile(PSTemplatePattern.REGEX);

    /**
     * Returns the first remote-config entry whose template equals the matched token exactly, or
     * null when none does.
     */
    private static PSTemplatePattern getDocumentTemplatePattern(final String template) {
        List<PSTemplatePattern> documentNameTemplates = PSRemoteConfig.sharedInstance().document_name_template;
        return IterableUtils.find(documentNameTemplates, new Predicate<PSTemplatePattern>() {
            @Override
            public boolean evaluate(PSTemplatePattern documentTemplatePattern) {
                return documentTemplatePattern.getTemplate().equals(template);
            }
        });
    }

    /**
     * Text between matches is wrapped in single quotes so SimpleDateFormat prints it literally,
     * and each match becomes its configured pattern; a match with no config entry is dropped. For
     * example, the literal text Scan and a space, then a match mapped to yyyy, gives 'Scan 'yyyy.
     */
    private static String getDateTimePattern(String template) {
        StringBuilder formatBuilder = new StringBuilder();

        int nextPartStartIndex = 0;

        Matcher matcher = PATTERN.matcher(template);
        while (matcher.find()) {
            int startIndex = matcher.start();

            if (startIndex > nextPartStartIndex) {
                formatBuilder.append('\'').append(template.substring(nextPartStartIndex, startIndex)).append('\'');
            }

            String group = matcher.group();

            PSTemplatePattern documentTemplatePattern = getDocumentTemplatePattern(group);
            if (documentTemplatePattern != null) {
                formatBuilder.append(documentTemplatePattern.pattern);
            }

            nextPartStartIndex = matcher.end();
        }

        // Text after the last match is quoted the same way; a template with no match becomes one
        // quoted literal.
        if (nextPartStartIndex < template.length()) {
            formatBuilder.append('\'').append(template.substring(nextPartStartIndex)).append('\'');
        }

        return formatBuilder.toString();
    }

    public static String formatDateTimeTemplate(String template, Date date) {
        String dateTimePattern = getDateTimePattern(template);
        return formatDateTime(date, dateTimePattern);
    }
}
