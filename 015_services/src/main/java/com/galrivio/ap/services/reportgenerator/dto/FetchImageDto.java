package com.galrivio.ap.services.reportgenerator.dto;

/**
 * FetchImageDto.
 */
public class FetchImageDto {

    /**
     * Both flags default to false and both paths to null whenever an instance comes from the
     * no-argument constructor.
     */
    private boolean isItHasImageData;
    private boolean isItInApi;
    private String path;
    private String secondPath;

    /**
     * Leaves every field at its default, so callers using this constructor must set what they need
     * through the setters.
     */
    public FetchImageDto() {
    }

    /**
     * Constructor of FetchImageDto.
     *
     * @param isItHasImageData     representing whether image data is present
     * @param isItInApi            representing whether API is used
     * @param path                 representing the primary image path
     * @param secondPath           representing the secondary image path
     */
    public FetchImageDto(boolean isItHasImageData, boolean isItInApi, String path, String secondPath) {
        this.isItHasImageData = isItHasImageData;
        this.isItInApi = isItInApi;
        this.path = path;
        this.secondPath = secondPath;
    }

    /**
     * The method will return image data flag value of the object.
     *
     * @return boolean should be containing isItHasImageData flag.
     */
    public boolean isItHasImageData() {
        return isItHasImageData;
    }

    /**
     * The method will set image data value to flag.
     *
     * @param isItHasImageData represents whether image data is present.
     */
    public void setItHasImageData(boolean isItHasImageData) {
        // With the getter isItHasImageData and this setter, the JavaBeans property name is
        // "itHasImageData", not "isItHasImageData".
        this.isItHasImageData = isItHasImageData;
    }

    /**
     * The method will return API flag value of the object.
     *
     * @return boolean should be containing isItInApi flag.
     */
    public boolean isItInApi() {
        return isItInApi;
    }

    /**
     * The method will set API value to flag.
     *
     * @param isItInApi represents whether API is used.
     */
    public void setItInApi(boolean isItInApi) {
        // With isItInApi and setItInApi the bean property is "itInApi"; renaming either accessor
        // changes that name.
        this.isItInApi = isItInApi;
    }

    /**
     * The method will return path value of the image.
     *
     * @return String should be containing path value.
     */
    public String getPath() {
        return path;
    }

    /**
     * The method will set path value.
     *
     * @param path represents the image path value.
     */
    public void setPath(String path) {
        this.path = path;
    }
    /**
     * The method will return secondPath value which is associated with image.
     *
     * @return String should be containing secondPath value.
     */
    public String getSecondPath() {
        return secondPath;
    }
    /**
     * The method will set second path value.
     *
     * @param secondPath represents the secondary image path value.
     */
    public void setSecondPath(String secondPath) {
        this.secondPath = secondPath;
    }
    /**
     * Returns a string representation of the FetchImageDto object.
     *
     * @return A string containing the values of the object's properties.
     */
    @Override
    public String toString() {
        // Null paths print as the text "null" rather than being left out.
        return "FetchImageDto [isItHasImageData=" + isItHasImageData + ", isItInApi=" + isItInApi + ", path=" + path
                + ", secondPath=" + secondPath + "]";
    }

}
