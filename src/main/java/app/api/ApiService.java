/*
 * Declares the store API's three POST calls as a Retrofit interface. Each call sends a model
 * object as the JSON body and returns a Call for the matching response type.
 */
package app.api;

import com.obdadex.nsystest.net.model.EraseRequest;
import com.obdadex.nsystest.net.model.EraseResponse;
import com.obdadex.nsystest.net.model.LoginMessage;
import com.obdadex.nsystest.net.model.LoginResponse;
import com.obdadex.nsystest.net.model.ResultsMessage;
import com.obdadex.nsystest.net.model.ResultsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * Paths are relative, so they resolve under the base URL's trailing-slash path.
     */
    @POST("Store/Auth")
    Call<LoginResponse> login(@Body LoginMessage message );

    @POST("Store/ChargeLicense")
    Call<EraseResponse> chargeLicense(@Body EraseRequest m );

    @POST("Store/Receive")
    Call<ResultsResponse> receive( @Body ResultsMessage message);
}
