package com.jalrenix.widget.weather;

/**
 * Holds weather information. 
 */
public final class WeatherData {
    /**
     * Fields stay null until set. The two-argument constructor leaves city unset.
     */
    private String city;
    private String temperature;
    private String summary;

    public WeatherData() {
    }

    public WeatherData(String temperature, String summary) {
        this.temperature = temperature;
        this.summary = summary;
    }

    /**
     * @return Temperature in weather data
     */
    public final String getTemperature() {
        return temperature;
    }

    /**
     * Set temperature in weather data
     */
    public final void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    /**
     * @return Summary in weather data
     */
    public final String getSummary() {
        return summary;
    }

    /**
     * Set summary in weather data
     */
    public final void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * WeatherProvider sets the city after a successful network fetch.
     */
    public final void setCity(String city) {
        this.city = city;
    }

    public final String getCity() {
        return city;
    }

}
