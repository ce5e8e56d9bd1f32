/*
 * Parses a '#'-separated advertising string into movie and image URLs, sizes and file names in
 * package-visible fields; the parse reports 1 or 0 and leaves the fields untouched when it fails.
 */
package melvatec.pharmpay.co.kr.melvatec;

public class AdvertisingData {
    int        nTotalCnt = 0;
    String     movie_url;
    String     movie_name;
    String     movie_size_x;
    String     movie_size_y;
    String     image_url;
    String     image_name;
    String     image_size_x;
    String     image_size_y;

    /**
     * Needs at least four '#' parts: "640*480#m/a.mp4#320*240#i/b.png" sets sizes 640/480 and
     * 320/240 and names a.mp4 and b.png, and returns 1, while three parts return 0.
     */
    public int Set_AdvertisingData(String sValue) {
        String [] sMainValue = sValue.split("#");
        int nCnt = sMainValue.length;

        if( nCnt > 3 ) {
            // sizes are sent as "x*y"
            String [] sMainValue1 = sMainValue[0].split("\\*");
            if( sMainValue1.length > 1 ) {
                movie_size_x = sMainValue1[0];
                movie_size_y = sMainValue1[1];
            }
            movie_url = sMainValue[1];

            String [] sMainValue2 = sMainValue[2].split("\\*");
            if( sMainValue2.length > 1 ) {
                image_size_x = sMainValue2[0];
                image_size_y = sMainValue2[1];
            }
            image_url = sMainValue[3];

            if (movie_url.length() > 0) {
                String[] splitUrl = movie_url.split("/");

                // A URL made only of slashes splits to an empty array, so this check keeps the
                // index from becoming -1.
                if (splitUrl.length > 0) {
                    movie_name = splitUrl[splitUrl.length - 1];
                }
            }

            if (image_url.length() > 0) {
                String[] splitUrl = image_url.split("/");

                if (splitUrl.length > 0) {
                    image_name = splitUrl[splitUrl.length - 1];
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Sets only the two URLs; names and sizes keep their earlier values.
     */
    public void Set_AdvertisingData(String sValue, String sMovieUrl, String sMovieSize, String sImageUrl) {
        movie_url = sMovieUrl;
        image_url = sImageUrl;
    }
}
