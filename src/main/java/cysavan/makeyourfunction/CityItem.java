package cysavan.makeyourfunction;

/**
 * A city offered in a spinner: the id sent to the backend, shown by its name.
 */
public class CityItem {

    private final String cityId;
    private final String cityName;

    public CityItem(String cityId, String cityName) {
        this.cityId = cityId;
        this.cityName = cityName;
    }

    public String getCityId() {
        return cityId;
    }

    @Override
    public String toString() {
        return cityName;
    }
}
