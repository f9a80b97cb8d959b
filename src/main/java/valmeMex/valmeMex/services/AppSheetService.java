/*
 * Retrofit GET of template/homescreenshortcutconfig with an appid query parameter, returning a
 * ShortcutInfo call.
 */
package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import valmeMex.valmeMex.data.ShortcutInfo;

public interface AppSheetService {
    @GET("template/homescreenshortcutconfig")
    Call<ShortcutInfo> getShortcutInfo(@Query("appid") String appId);
}
