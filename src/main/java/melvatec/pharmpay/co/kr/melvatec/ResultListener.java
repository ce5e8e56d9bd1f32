package melvatec.pharmpay.co.kr.melvatec;

import java.util.Map;

/**
 * 서버로 부터 받은 데이터를 구분하기 위함
 *
 */
public class ResultListener {
    /**
     * 결과 리스너
     *
     * @param <T>
     */
    public interface Listener<T> {
        /**
         * tag is the value passed to setTag, or null if setTag was never called. params may be
         * null.
         */
        public void onResponse(T result, String tag, Map<String, String> params);
    }

    /**
     * 에러 발생시 리스너
     */
    public interface ErrorListener {
        /**
         * error carries the exception text. The shown callers always pass an empty tag.
         */
        public void onErrorResponse(String error, String tag);
    }

}
