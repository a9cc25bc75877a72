package app.api;

import com.obdadex.nsystest.net.model.EraseRequest;
import com.obdadex.nsystest.net.model.EraseResponse;
import com.obdadex.nsystest.net.model.LoginMessage;
import com.obdadex.nsystest.net.model.LoginResponse;
import com.obdadex.nsystest.net.model.ResultsMessage;
import com.obdadex.nsystest.net.model.ResultsResponse;

import ja.o_2;

/**
 * Paths are relative with no leading slash. The default endpoints in ApiHelper and URLs normalized
 * by AuthPrefs end in "/".
 */
public interface ApiService {
    @o_2("Store/Auth")
    ha.b_2<LoginResponse> login(@ja.a_2 LoginMessage message );

    @o_2("Store/ChargeLicense")
    ha.b_2<EraseResponse> chargeLicense(@ja.a_2 EraseRequest m );

    @o_2("Store/Receive")
    ha.b_2<ResultsResponse> receive( @ja.a_2 ResultsMessage m);
}
