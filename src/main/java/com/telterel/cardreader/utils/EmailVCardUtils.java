/*
 * Builds an HTML page and a vCard file from a scanned card's contact details and hands both to an
 * email app as attachments. emailVCard calls make. make opens two Mustache templates from the app
 * assets and renders both against one context map built by getTemplateContext. It then writes the
 * results to files named after getTitle's result, in a "fullcontact" folder. The file Uris that
 * make returns become the attachment list of a send-multiple intent, whose subject also uses
 * getTitle. Every method is static, and the only shared state is the log tag.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Account;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Address;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.BasicContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.ContactInfo;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Name;
import com.telterel.api.libs.fullcontact4j.http.cardreader.model.Organization;
import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Card;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailVCardUtils {

    /**
     * The fully qualified class name, used by the Log calls when the output folder or a template
     * asset can't be opened.
     */
    private static String TAG = EmailVCardUtils.class.getName();

    /**
     * Rendering and file writing run on the caller's thread and finish before startActivity is
     * called. The intent only carries the Uris in EXTRA_STREAM, so the files must still exist when
     * the receiving app opens them.
     */
    public static void emailVCard(Context context, Card card){

        // Make the vcard, send an email intent.
        ArrayList<Uri> vcardAndHTMLUris = make(context, card);

        // Sending emailIntent.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
        // Intent.setType clears the data Uri set in the constructor, so the intent is resolved
        // only by ACTION_SEND_MULTIPLE and the "text/plain" type, not by the mailto scheme.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(context, card));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, vcardAndHTMLUris);
        // Started without a chooser; if no installed app handles the action and type, Android
        // throws ActivityNotFoundException to the caller of emailVCard.
        context.startActivity(emailIntent);
    }

    /**
     * Renders both templates against the same context map, so the HTML page and the vCard show the
     * same fields. It returns the Uris of the files it rendered, HTML first, then vCard. For
     * example, if the HTML asset can't be opened, html stays null, index 0 is removed and the list
     * holds only the vcf Uri.
     */
    private static ArrayList<Uri> make(Context context, Card card) {
        Reader htmlTemplateReader = getHtmlTemplateReader(context);
        Reader vcfTemplateReader = getVcfTemplateReader(context);
        Map<String, Object> templateContext = getTemplateContext(card);
        String html = null;
        String vcard = null;

        if(htmlTemplateReader != null) {
            // The whole rendered page is held in memory as a String before any output file is
            // opened.
            Template tmpl = Mustache.compiler().compile(htmlTemplateReader);
            html = tmpl.execute(templateContext);
        }

        if(vcfTemplateReader != null) {
            Template tmpl = Mustache.compiler().compile(vcfTemplateReader);
            vcard = tmpl.execute(templateContext);
        }

        // The title is worked out separately from the template context, with its own name and
        // company fallback.
        String title = getTitle(card);
        // Either a two-element list [html, vcf] or null, when the output folder neither exists nor
        // can be created.
        ArrayList<Uri> urisList = getOutputMediaFileUris(context, title);
        // Any exception in this block, including a failure to open or write an output stream, is
        // printed and stops the block. The list is then returned in whatever state it had reached.
        try {
            // The templates are compiled, so their asset readers are no longer needed.
            if(htmlTemplateReader != null) htmlTemplateReader.close();
            if(vcfTemplateReader != null) vcfTemplateReader.close();
            if (html != null) {
                // Index 0 is the html file and the last one the vcf file, matching the order
                // getOutputMediaFileUris adds them.
                OutputStream stream = context.getContentResolver().openOutputStream(urisList.get(0));
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
                stream.write(html.getBytes());
                stream.close();
            } else {
                // No longer count the html uri.
                urisList.remove(0);
            }
            if (vcard != null) {
                // The vcf uri is last, whether or not the html uri was removed.
                OutputStream stream = context.getContentResolver().openOutputStream(urisList.get(urisList.size() - 1));
                stream.write(vcard.getBytes());
                stream.close();
            } else {
                // Two cases reach this branch. If html was rendered, the list is still [html, vcf]
                // with size 2, so index 1 (the vcf) is removed. If both are null, the html Uri is
                // already gone and the size is 1, so index 0 is removed, leaving an empty list.
                if(urisList.size() > 1) urisList.remove(1);
                else urisList.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urisList;
    }

    /**
     * Uses the external storage root when it is mounted and the app's private files directory
     * otherwise. No file is created here; only Uris are built, and the files come into being when
     * make opens output streams on them.
     */
    private static ArrayList<Uri> getOutputMediaFileUris(Context context, String title) {
        ArrayList<Uri> uris = null;
        File mediaStorageDir = null;
        String storageState = Environment.getExternalStorageState();
        File rootFileDir;
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            rootFileDir = Environment.getExternalStorageDirectory();
        } else {
            rootFileDir = context.getFilesDir();
        }

        mediaStorageDir = new File(rootFileDir, "fullcontact");

        // mkdirs runs only when the folder is missing, because && short-circuits; a null result is
        // returned only when creation fails.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(TAG, "Failed to create directory: " + mediaStorageDir);
        } else {
            // Create the html and vcf files named after the card title. Path separators in the
            // title are replaced, so the files stay in the folder.
            String fileName = title.replace(File.separatorChar, '_');
            // For example, a title "A/B" becomes "A_B.html" and "A_B.vcf". Only File.separatorChar
            // is replaced, and an empty title gives ".html" and ".vcf".
            File htmlFile = new File(mediaStorageDir, fileName + ".html");
            File vcfFile = new File(mediaStorageDir, fileName + ".vcf");

            uris = new ArrayList<Uri>();
            // The fixed order, HTML then vCard, is what make relies on when it picks indexes to
            // write or remove.
            uris.add(Uri.fromFile(htmlFile));
            uris.add(Uri.fromFile(vcfFile));
        }

        return uris;
    }

    /**
     * Returns null when the asset can't be opened, and make then skips the HTML file entirely. The
     * reader decodes with the platform default charset, and make closes it once the template is
     * compiled.
     */
    private static Reader getHtmlTemplateReader(Context context) {
        InputStreamReader reader = null;

        try {
            InputStream stream = context.getAssets().open("FCContact-template.html");
            reader = new InputStreamReader(stream);
        } catch(IOException e) {
            Log.e(TAG, "Error when getting html templete from assets", e);
        }
        return reader;
    }

    /**
     * Same contract as the HTML reader: null means no .vcf file is written or attached.
     */
    private static Reader getVcfTemplateReader(Context context) {
        InputStreamReader reader = null;

        try {
            InputStream stream = context.getAssets().open("FCContact-template.vcf");
            reader = new InputStreamReader(stream);
        } catch(IOException e) {
            Log.e(TAG, "Error when getting vcf templete from assets", e);
        }
        return reader;
    }

    /**
     * Joins the non-empty given, middle and family names with single spaces. If none is present,
     * it falls back to the first primary organisation's name, and failing that it returns "". For
     * example, given null, middle "Q" and family "Lee" yield " Q Lee", with a leading space,
     * because the middle name is appended to an empty title.
     */
    private static String getTitle(Card card) {
        ContactInfo contactInfo = card.getContactInfo();

        String firstName = null;
        String middleName = null;
        String lastName = null;
        String title = "";

        Name name = contactInfo.getName();
        if(name != null) {
            firstName = name.getGivenName();
            middleName = name.getMiddleName();
            lastName = name.getFamilyName();
        }

        if(firstName!= null && !firstName.isEmpty()) title = firstName;
        if(middleName != null && !middleName.isEmpty()) title += " " + middleName;
        if(lastName != null && !lastName.isEmpty()) title += " " + lastName;

        if(title.isEmpty()) {
            String company = null;
            List<Organization> organizations = contactInfo.getOrganizations();
            if (organizations != null) {
                for (Organization organization : organizations) {
                    // The loop stops at the first organisation flagged primary; organisations that
                    // aren't primary are never used, even when no primary one exists.
                    if (organization.getIsPrimary()) {
                        company = organization.getName();
                        break;
                    }
                }
            }
            if (company != null && !company.isEmpty()) title = company;
        }
        return title;
    }

    /**
     * Builds the Mustache context: flat keys (such as "first", "tel-cell" and "street") and a
     * "properties" list of maps with "label", "value" and sometimes "href". A key or list entry is
     * added only when its value exists, so templates can test for presence. Name and address parts
     * are skipped when empty. Other fields are skipped only when null, so an empty company string
     * still produces an entry.
     */
    private static Map<String, Object> getTemplateContext(Card card) {
        List<Map<String, String>> infoMapsList = new ArrayList<Map<String, String>>();
        Map<String, Object> valuesMap = new HashMap<String, Object>();
        ContactInfo contactInfo = card.getContactInfo();

        // Getting name.
        String firstName = null;
        String middleName = null;
        String lastName = null;
        Name name = contactInfo.getName();
        if(name != null) {
            firstName = name.getGivenName();
            middleName = name.getMiddleName();
            lastName = name.getFamilyName();
        }

        if(firstName != null && !firstName.isEmpty()) valuesMap.put("first", firstName);
        if(middleName != null && !middleName.isEmpty()) valuesMap.put("middle", middleName);
        if(lastName != null && !lastName.isEmpty()) valuesMap.put("last", lastName);

        // Getting organizations.
        String company = null;
        String title = null;
        List<Organization> organizations = contactInfo.getOrganizations();
        if(organizations != null) {
            // Company and job title both come from the same first primary organisation, so a title
            // is never paired with a different company.
            for (Organization organization : organizations){
                if(organization.getIsPrimary()){
                    company = organization.getName();
                    title = organization.getTitle();
                    break;
                }
            }
        }

        if(company != null) {
            Map<String, String> organizationMap = new HashMap<String, String>();
            organizationMap.put("label", "COMPANY");
            organizationMap.put("value", company);
            valuesMap.put("company", company);
            infoMapsList.add(organizationMap);
        }
        if(title != null) {
            Map<String, String> titleMap = new HashMap<String, String>();
            titleMap.put("label", "TITLE");
            titleMap.put("value", title);
            valuesMap.put("vcf-title", title);
            infoMapsList.add(titleMap);
        }

        // Getting company site.
        String url = null;
        List<BasicContactInfo> urls = contactInfo.getUrls();
        if(urls != null) {
            for(BasicContactInfo basicContactInfo : urls) {
                // The type comparison is exact and case-sensitive, and only the first URL typed
                // "Company" is kept.
                if("Company".equals(basicContactInfo.getType())) {
                    url = basicContactInfo.getValue();
                    break;
                }
            }
        }

        if(url != null) {
            Map<String, String> urlsMap = new HashMap<String, String>();
            urlsMap.put("label", "URL");
            urlsMap.put("value", url);
            urlsMap.put("href", url);
            valuesMap.put("url", url);
            infoMapsList.add(urlsMap);
        }

        // Getting phone numbers.
        String workPhone = null;
        String mobilePhone = null;
        String mainPhone = null;
        String homePhone = null;
        String pagerPhone = null;
        String otherPhone = null;
        String workFaxPhone = null;
        List<BasicContactInfo> phoneNumbers = contactInfo.getPhoneNumbers();
        if(phoneNumbers != null) {
            // This loop has no break, so for a repeated type the last entry wins. For example,
            // Mobile entries "111" then "222" leave "222". Types outside these seven are dropped.
            for (BasicContactInfo basicContactInfo : phoneNumbers) {
                if("Work".equals(basicContactInfo.getType())) {
                    workPhone = basicContactInfo.getValue();
                } else if("Mobile".equals(basicContactInfo.getType())) {
                    mobilePhone = basicContactInfo.getValue();
                } else if("Main".equals(basicContactInfo.getType())) {
                    mainPhone = basicContactInfo.getValue();
                } else if("Home".equals(basicContactInfo.getType())) {
                    homePhone = basicContactInfo.getValue();
                } else if("Pager".equals(basicContactInfo.getType())) {
                    pagerPhone = basicContactInfo.getValue();
                } else if("Work Fax".equals(basicContactInfo.getType())) {
                    workFaxPhone = basicContactInfo.getValue();
                } else if("Other".equals(basicContactInfo.getType())) {
                    otherPhone = basicContactInfo.getValue();
                }
            }
        }

        // The order of these blocks, not the order of the input list, fixes the order of the phone
        // rows in "properties": main, work, mobile, home, pager, other, work fax.
        if(mainPhone != null) {
            Map<String, String> mainPhoneMap = new HashMap<String, String>();
            mainPhoneMap.put("label", "MAIN");
            mainPhoneMap.put("value", mainPhone);
            // The flat key differs from the label: MAIN is stored under "tel-pref".
            valuesMap.put("tel-pref", mainPhone);
            infoMapsList.add(mainPhoneMap);
        }
        if(workPhone != null) {
            Map<String, String> workPhoneMap = new HashMap<String, String>();
            workPhoneMap.put("label", "WORK");
            workPhoneMap.put("value", workPhone);
            valuesMap.put("tel-work", workPhone);
            infoMapsList.add(workPhoneMap);
        }
        if(mobilePhone != null) {
            Map<String, String> mobilePhoneMap = new HashMap<String, String>();
            mobilePhoneMap.put("label", "MOBILE");
            mobilePhoneMap.put("value", mobilePhone);
            valuesMap.put("tel-cell", mobilePhone);
            infoMapsList.add(mobilePhoneMap);
        }
        if(homePhone != null) {
            Map<String, String> homePhoneMap = new HashMap<String, String>();
            homePhoneMap.put("label", "HOME");
            homePhoneMap.put("value", homePhone);
            valuesMap.put("tel-home", homePhone);
            infoMapsList.add(homePhoneMap);
        }
        if(pagerPhone != null) {
            Map<String, String> pagerMap = new HashMap<String, String>();
            pagerMap.put("label", "PAGER");
            pagerMap.put("value", pagerPhone);
            valuesMap.put("pager", pagerPhone);
            infoMapsList.add(pagerMap);
        }
        if(otherPhone != null) {
            Map<String, String> otherMap = new HashMap<String, String>();
            otherMap.put("label", "OTHER");
            otherMap.put("value", otherPhone);
            valuesMap.put("tel-other", otherPhone);
            infoMapsList.add(otherMap);
        }
        if(workFaxPhone != null) {
            Map<String, String> workFaxMap = new HashMap<String, String>();
            workFaxMap.put("label", "WORK FAX");
            workFaxMap.put("value", workFaxPhone);
            valuesMap.put("work-fax", workFaxPhone);
            infoMapsList.add(workFaxMap);
        }

        // Getting emails.
        String workEmail = null;
        List<BasicContactInfo> emails = contactInfo.getEmails();
        if(emails != null) {
            for (BasicContactInfo basicContactInfo : emails) {
                // Only the first email typed "Work" is used; emails of any other type never reach
                // the templates.
                if("Work".equals(basicContactInfo.getType())) {
                    workEmail = basicContactInfo.getValue();
                    break;
                }
            }
        }

        if(workEmail != null) {
            Map<String, String> emailsMap = new HashMap<String, String>();
            emailsMap.put("label", "EMAIL");
            emailsMap.put("value", workEmail);
            valuesMap.put("email-work", workEmail);
            infoMapsList.add(emailsMap);
        }

        // Getting Skype.
        String skype = null;
        List<BasicContactInfo> ims = contactInfo.getIms();
        if(ims != null) {
            for (BasicContactInfo basicContactInfo : ims) {
                if("Skype".equals(basicContactInfo.getType())) {
                    skype = basicContactInfo.getValue();
                    break;
                }
            }
        }

        if(skype != null) {
            Map<String, String> skypeMap = new HashMap<String, String>();
            skypeMap.put("label", "SKYPE");
            skypeMap.put("value", skype);
            valuesMap.put("skype", skype);
            infoMapsList.add(skypeMap);
        }

        // Getting twitter.
        String twitter = null;
        List<Account> accounts = contactInfo.getAccounts();
        if(accounts != null) {
            for (Account account : accounts) {
                // The domain must equal "twitter.com" exactly, and the username is used unchanged
                // for both the value and the href.
                if("twitter.com".equals(account.getDomain())){
                    twitter = account.getUsername();
                    break;
                }
            }
        }

        if(twitter != null) {
            Map<String, String> twitterMap = new HashMap<String, String>();
            twitterMap.put("label", "TWITTER");
            twitterMap.put("value", twitter);
            twitterMap.put("href", twitter);
            valuesMap.put("twitter", twitter);
            infoMapsList.add(twitterMap);
        }

        // Getting address.
        String street = null;
        String city = null;
        String state = null;
        String zipCode = null;
        String country = null;
        List<Address> addresses = contactInfo.getAddresses();
        // Only the first address is read. "adr-type" is put even when getType returns null, since
        // HashMap accepts null values.
        if(addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            street = address.getStreetAddress();
            city = address.getLocality();
            state = address.getRegion();
            zipCode = address.getPostalCode();
            country = address.getCountry();
            valuesMap.put("adr-type", address.getType());
        }

        StringBuilder addressStringBuilder = new StringBuilder();
        // The separator starts empty and becomes "," once a part is written, so parts are joined
        // by bare commas with no leading comma. For example, street empty, city "Oslo" and country
        // "Norway" give "Oslo,Norway".
        String addressSeparator = "";
        if(street != null && !street.isEmpty()) {
            addressStringBuilder.append(street);
            valuesMap.put("street", street);
            addressSeparator = ",";
        }
        if(city != null && !city.isEmpty()) {
            addressStringBuilder.append(addressSeparator + city);
            valuesMap.put("city", city);
            addressSeparator = ",";
        }
        if(state != null && !state.isEmpty()) {
            addressStringBuilder.append(addressSeparator + state);
            valuesMap.put("state", state);
            addressSeparator = ",";
        }
        if(zipCode != null && !zipCode.isEmpty()) {
            addressStringBuilder.append(addressSeparator + zipCode);
            valuesMap.put("zip-code", zipCode);
            addressSeparator = ",";
        }
        if(country != null && !country.isEmpty()) {
            addressStringBuilder.append(addressSeparator + country);
            valuesMap.put("country", country);
        }

        // The ADDRESS row is added only when at least one part was present, and it is always the
        // last entry in "properties".
        if(addressStringBuilder.length() != 0) {
            Map<String, String> addressesMap = new HashMap<String, String>();
            addressesMap.put("label", "ADDRESS");
            addressesMap.put("value", addressStringBuilder.toString());
            infoMapsList.add(addressesMap);
        }

        // A Mustache section over this list repeats once per map, in the order the entries were
        // added above.
        valuesMap.put("properties", infoMapsList);
        return valuesMap;
    }

    private static String getEmailSubject(Context context, Card card) {
        // getTitle runs again here, and its result is passed as the format argument of the
        // email_vcard_subject string resource.
        return context.getString(R.string.email_vcard_subject, getTitle(card));
    }

}
