package com.teldefen.mdimobilelib;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.androidquery.util.XmlDom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the library and the shell: logging, lookups by name in the host's R and
 * BuildConfig classes, files, fonts and config XML.
 */
public class MdiUtils {
    private static final String TAG = "MdiNativeShell";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(Object source, String msg) {
        Log.d(source.getClass().getSimpleName(), msg);
    }

    public static void log(Object obj) {
        Log.d(TAG, String.valueOf(obj));
    }

    // Reads packageName.R.type.name; 0 when the class or the field is absent.
    public static int getResourceIdByName(String packageName, String type, String name) {
        try {
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            log("MdiUtils", "no resource " + type + "/" + name + " in " + packageName);
            return 0;
        }
    }

    // A static field of the host app's BuildConfig; null when it cannot be read.
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            log("MdiUtils", "no BuildConfig." + fieldName);
            return null;
        }
    }

    public static boolean isDebug(Context context) {
        return Boolean.TRUE.equals(getBuildConfigValue(context, "DEBUG"));
    }

    // The file's text, or "" when it cannot be read.
    public static String readFileText(File file) {
        try {
            return _readStream(new FileInputStream(file));
        } catch (IOException e) {
            log("MdiUtils", "cannot read " + file + ": " + e);
            return "";
        }
    }

    public static String loadTextFileFromAssets(Context context, String fileName) {
        try {
            return _readStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            log("MdiUtils", "cannot read asset " + fileName + ": " + e);
            return "";
        }
    }

    private static String _readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The host of the url without a leading "www."; null for urls without a host.
    public static String getDomainName(String url) throws URISyntaxException {
        String domain = new URI(url).getHost();
        if (domain != null && domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain;
    }

    // "images/menu/home.png" names the drawable "home".
    public static int getResIdFromImagePath(String path, Context context, String packageName) {
        return context.getResources().getIdentifier(_baseName(path), "drawable", packageName);
    }

    // Downloaded images are kept in the folder under their file name.
    public static String getImageFullPath(String name, File folder, Context context) {
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        return new File(folder, fileName).getAbsolutePath();
    }

    private static String _baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static Typeface fontNameToTypeFace(String fontName) {
        if (fontName == null || fontName.equalsIgnoreCase("Default")) {
            return Typeface.DEFAULT;
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    public static int fontStyleNameToStyle(String styleName) {
        String style = styleName == null ? "" : styleName.trim().toLowerCase();
        if (style.equals("bold")) {
            return Typeface.BOLD;
        }
        if (style.equals("italic")) {
            return Typeface.ITALIC;
        }
        if (style.equals("bolditalic")) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * The childName child of xml when xml itself is a parentName element, else that child of the
     * first parentName element below xml; null when either is absent.
     */
    public static XmlDom xmlFindInSelfOrFirstParent(XmlDom xml, String parentName, String childName) {
        if (xml == null) {
            return null;
        }
        XmlDom parent = xml.getElement().getTagName().equals(parentName) ? xml : xml.tag(parentName);
        return parent == null ? null : parent.child(childName);
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
