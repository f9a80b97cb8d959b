/*
 * Holds one shared AppSheetService, built when the class first loads, using MainActivity's host as
 * base URL and Gson to decode JSON replies.
 */
package valmeMex.valmeMex.services;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import valmeMex.valmeMex.activities.MainActivity;

public class Services {
    public static final AppSheetService APPSHEET =
            new Retrofit.Builder()
                    .baseUrl(MainActivity.getAppSheetHost())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AppSheetService.class);

    private Services(){ }
}
