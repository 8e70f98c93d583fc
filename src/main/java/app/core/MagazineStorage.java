/*
 * Stores downloaded magazines. Each one has a JSON download record in the "downloads" preferences
 * file, keyed by its id, and its files in a private directory from getDir named "magazine-" plus
 * the id. buildFileUrls lists what to fetch and the local name for each file, and the load methods
 * read those files back with the REST client's Gson. The delete methods remove records,
 * directories, or directories whose id has no record. Download records use createGson, a Gson with
 * the REST client's Date adapter.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.solreto.models.Article;
import com.solreto.models.Button;
import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.models.Section;
import com.solreto.network.RestClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.vocediferrara.R;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MagazineStorage {

    /**
     * The key is the id as a decimal string, so saving a second record for the same id replaces
     * the first.
     */
    public static void saveDownload(Context context, Download download) {
        String json = createGson().toJson(download);
        context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString(Integer.toString(download.getId()), json).apply();
    }

    /**
     * Maps each remote URL to its local file name in insertion order; if two getters return the
     * same URL, the later name replaces the earlier one in the first position. articles.json is
     * added only when the enable_articles resource flag is true.
     */
    public static LinkedHashMap buildFileUrls(Context context, Magazine magazine) {
        LinkedHashMap fileUrls = new LinkedHashMap();
        fileUrls.put(magazine.getJsonUrl(context), "magazine.json");
        fileUrls.put(magazine.getPdfUrl(context), "magazine.pdf");
        fileUrls.put(magazine.getButtonsUrl(context), "buttons.json");
        fileUrls.put(magazine.getSectionsUrl(context), "sections.json");
        if (context.getResources().getBoolean(R.bool.enable_articles)) {
            fileUrls.put(magazine.getArticlesUrl(context), "articles.json");
        }
        return fileUrls;
    }

    public static void deleteAllMagazines(Context context) {
        deleteRecursively(new File(magazinesRootPath(context)));
    }

    /**
     * Deletes children depth first and ignores their results, then returns the result of deleting
     * the file itself; when listFiles gives null, the method returns true at once.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return file.delete();
    }

    private static Download parseDownload(String json) {
        return createGson().fromJson(json, Download.class);
    }

    /**
     * Sums file lengths through all subdirectories, so a folder holding a 100-byte file and a
     * subfolder with a 50-byte file gives 150. A path that cannot be listed throws
     * NullPointerException.
     */
    public static long directorySize(File file) {
        File[] files = file.listFiles();
        Objects.requireNonNull(files);
        long length = 0;
        for (File child : files) {
            length += child.isFile() ? child.length() : directorySize(child);
        }
        return length;
    }

    public static Download loadDownload(Context context, int magazineId) {
        String json = context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString(String.valueOf(magazineId), null);
        if (json == null) {
            return null;
        }
        return parseDownload(json);
    }

    /**
     * Parses every stored value in the order getAll yields, which need not be by id.
     */
    public static ArrayList loadAllDownloads(Context context) {
        Map<String, ?> all = context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getAll();
        ArrayList downloads = new ArrayList();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            downloads.add(parseDownload(entry.getValue().toString()));
        }
        return downloads;
    }

    /**
     * getExternalFilesDir gives null when shared storage is unavailable, and that becomes a
     * NullPointerException here.
     */
    private static String externalFilesPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        Objects.requireNonNull(externalFilesDir);
        return externalFilesDir.getAbsolutePath();
    }

    /**
     * getDir adds the prefix "app_" to the name, so id 7 and "magazine.pdf" give
     * ".../app_magazine-7/magazine.pdf" inside the app data directory.
     */
    public static String magazineFilePath(Context context, int magazineId, String fileName) {
        return magazineDirPath(context, magazineId) + File.separator + fileName;
    }

    public static File magazineDir(Context context, int magazineId) {
        return context.getDir("magazine-" + magazineId, Context.MODE_PRIVATE);
    }

    public static String magazineDirPath(Context context, int magazineId) {
        return magazineDir(context, magazineId).getPath();
    }

    public static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new RestClient.DateTypeAdapter()).create();
    }

    /**
     * Chooses external or internal files storage by the legacy flag, then appends "/magazines/".
     */
    private static String magazinesRootPath(Context context) {
        StringBuilder sb;
        String absolutePath;
        if (isExternalStorage(context)) {
            sb = new StringBuilder();
            absolutePath = externalFilesPath(context);
        } else {
            sb = new StringBuilder();
            absolutePath = context.getFilesDir().getAbsolutePath();
        }
        return sb.append(absolutePath).append("/magazines/").toString();
    }

    private static boolean isExternalStorage(Context context) {
        // True only when the stored value is exactly the string FLAG_EXTERNAL; an absent key gives
        // false.
        return "FLAG_EXTERNAL".equals(context.getSharedPreferences("Dolomiten • Zett", Context.MODE_PRIVATE).getString("FLAG_EXTERNAL", null));
    }

    /**
     * A missing file gives null, a read error gives whatever bytes were read, and malformed JSON
     * makes Gson throw.
     */
    public static ArrayList loadArticles(Context context, int magazineId) {
        try {
            String json = readStream(new FileInputStream(magazineFilePath(context, magazineId, "articles.json")));
            Type type = new TypeToken<ArrayList<Article>>() {
            }.getType();
            return RestClient.getGson().fromJson(json, type);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList loadButtons(Context context, int magazineId) {
        try {
            String json = readStream(new FileInputStream(magazineFilePath(context, magazineId, "buttons.json")));
            Type type = new TypeToken<ArrayList<Button>>() {
            }.getType();
            return RestClient.getGson().fromJson(json, type);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The name must match as a whole, so "app_magazine-12" gives 12 while "app_magazine-12.tmp"
     * gives null; digits beyond the int range make Integer.valueOf throw NumberFormatException.
     */
    private static Integer parseMagazineId(Pattern pattern, String name) {
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return null;
        }
        String group = matcher.group(1);
        Objects.requireNonNull(group);
        return Integer.valueOf(group);
    }

    /**
     * Unlike the list loaders, this passes a missing magazine.json to the caller as an exception
     * instead of returning null.
     */
    public static Magazine loadMagazine(Context context, int magazineId) throws FileNotFoundException {
        return RestClient.getGson().fromJson(readStream(new FileInputStream(magazineFilePath(context, magazineId, "magazine.json"))), Magazine.class);
    }

    public static ArrayList loadSections(Context context, int magazineId) {
        try {
            String json = readStream(new FileInputStream(magazineFilePath(context, magazineId, "sections.json")));
            Type type = new TypeToken<ArrayList<Section>>() {
            }.getType();
            return RestClient.getGson().fromJson(json, type);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the stream in 1 KB chunks and closes it; on an IOException it logs, still closes the
     * input and returns the bytes read so far. The bytes become a String in the platform default
     * charset.
     */
    private static String readStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            inputStream.close();
            return outputStream.toString();
        } catch (IOException e) {
            Log.d("ERROR", "Exception thrown while parsing JSON: " + e);
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return outputStream.toString();
        }
    }

    /**
     * Removes the record before the directory, so loadAllDownloads stops listing the magazine even
     * if deleting its files fails.
     */
    public static void deleteMagazine(Context context, int magazineId) {
        context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().remove(Integer.toString(magazineId)).apply();
        deleteRecursively(context.getDir("magazine-" + magazineId, Context.MODE_PRIVATE));
    }

    public static Download toDownload(Magazine magazine) {
        return new Download(magazine.getId(), magazine.getVersion(), magazine.getName(), magazine.getDescription(), magazine.getImageUrl(), magazine.getProduct());
    }

    // Deletes magazine directories that have no stored download entry
    public static void deleteOrphanedMagazines(Context context) {
        // getDir places its directories in the app data directory, so that directory's children
        // are scanned; the leading .* in the pattern absorbs the "app_" prefix.
        File file = new File(context.getApplicationInfo().dataDir);
        Pattern pattern = Pattern.compile(".*magazine-([0-9]+)");
        // The ids are boxed Integers, so contains compares them with the parsed id by value.
        List downloadedIds = new ArrayList();
        Iterator it = loadAllDownloads(context).iterator();
        while (it.hasNext()) {
            downloadedIds.add(Integer.valueOf(((Download) it.next()).getId()));
        }
        File[] files = file.listFiles();
        Objects.requireNonNull(files);
        for (File child : files) {
            Integer magazineId = parseMagazineId(pattern, child.getName());
            if (magazineId != null && !downloadedIds.contains(magazineId)) {
                // getDir gives back the same "app_magazine-N" directory that the child names,
                // which is then deleted.
                deleteRecursively(context.getDir("magazine-" + magazineId, Context.MODE_PRIVATE));
            }
        }
    }
}
