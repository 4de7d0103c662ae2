/*
 * Holds everything shown for one stand: logo and map image locations, name, number, description,
 * info entries, stand persons, contact data and the stand's map region. The raw coordinates string
 * is parsed into a CoordContainer of circles or rectangles whenever it is set through the
 * constructor or setCoordinates. setCoordContainer(CoordContainer) replaces only the parsed form
 * and leaves the raw string as it is.
 */
package pl.bramevex.myconf.stand.model;

import android.graphics.Point;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;

public class StandDescriptionModel {

    private String standLogo;

    private String standName, description, mapImage, coordinates, stand_no;

    /**
     * Both lists may be null when the provider found no rows for them.
     */
    private ArrayList<InfoModel> infoModelList;
    private ArrayList<PersonModel> standPersons;
    private ContactInfoModel contactInfo;

    /**
     * Null after construction when coordinates is null, malformed or has a type code other than
     * "1" or "2".
     */
    private CoordContainer coordContainer;

    public StandDescriptionModel(String standLogo, String standName,
            String description, ArrayList<InfoModel> infoModelList,
            ArrayList<PersonModel> standPersons, ContactInfoModel contactInfo,
            String mapImage, String coordinates, String stand_no) {

        this.standLogo = standLogo;
        this.standName = standName;
        this.description = description;
        this.infoModelList = infoModelList;
        this.standPersons = standPersons;
        this.contactInfo = contactInfo;
        this.mapImage = mapImage;
        this.coordinates = coordinates;
        this.stand_no = stand_no;

        setCoordContainer(coordinates);
    }

    public String getStandLogo() {
        return standLogo;
    }

    public void setStandLogo(String standLogo) {
        this.standLogo = standLogo;
    }

    public String getStandName() {
        return standName;
    }

    public void setStandName(String standName) {
        this.standName = standName;
    }
    public String getStand_no() {
        return stand_no;
    }

    public void setStand_no(String stand_no) {
        this.stand_no = stand_no;
    }
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<InfoModel> getInfoModelList() {
        return infoModelList;
    }

    public void setInfoModelList(ArrayList<InfoModel> infoModelList) {
        this.infoModelList = infoModelList;
    }

    public ArrayList<PersonModel> getStandPersons() {
        return standPersons;
    }

    public void setStandPersons(ArrayList<PersonModel> standPersons) {
        this.standPersons = standPersons;
    }

    public ContactInfoModel getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfoModel contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getMapImage() {
        return mapImage;
    }

    public void setMapImage(String mapImage) {
        this.mapImage = mapImage;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
        // now we set the container
        setCoordContainer(coordinates);
    }

    public CoordContainer getCoordContainer() {
        return coordContainer;
    }

    public void setCoordContainer(CoordContainer coordContainer) {
        this.coordContainer = coordContainer;
    }

    /**
     * Parses "code;part;part..." where the first part is the type code. Code "1": each later part
     * is x,y,n, giving a CircType1 with Point(x,y) and n, so "1;10,20,5" gives one at (10,20) with
     * 5. Code "2": each part holds four integers that form two Points, so "2;0,0,30,40" gives a
     * RectType2 from (0,0) to (30,40). Any other code leaves the current container untouched.
     */
    public void setCoordContainer(String coordinates) {
        // A null string keeps the current container, so setCoordinates(null) does not clear it.
        if (coordinates != null) {
            try {
                // split drops trailing empty strings, so a trailing ";" adds no shape, and a bare
                // code such as "1" yields an empty list.
                String[] parts = coordinates.split(";");
                CoordContainer cc = new CoordContainer();

                if (parts[0].equals("1")) {
                    cc.setType(CoordContainer.Type.CIRCLE);

                    ArrayList<CircType1> al = new ArrayList<CircType1>();
                    for (int i = 1; i < parts.length; i++) {
                        //add circles

                        String[] xyr = parts[i].split(",");
                        // Fields past the third are ignored; fewer than three throw, and control
                        // goes to the catch.
                        al.add(new CircType1(new Point(Integer.parseInt(xyr[0]),
                                Integer.parseInt(xyr[1])), Integer
                                .parseInt(xyr[2])));

                    }

                    cc.setCircles(al);

                    this.coordContainer = cc;
                } else if (parts[0].equals("2")) {
                    cc.setType(CoordContainer.Type.RECTANGLE);

                    ArrayList<RectType2> al = new ArrayList<RectType2>();
                    for (int i = 1; i < parts.length; i++) {
                        //add rectangles

                        String[] x1y1x1y2 = parts[i].split(",");

                        al.add(new RectType2(new Point(Integer
                                .parseInt(x1y1x1y2[0]), Integer
                                .parseInt(x1y1x1y2[1])),
                                new Point(Integer.parseInt(x1y1x1y2[2]),
                                        Integer.parseInt(x1y1x1y2[3]))));

                    }

                    cc.setRectangles(al);
                    this.coordContainer = cc;
                }
            } catch (Exception e) {
                // Any parse failure, such as a non-integer or a missing field, discards the whole
                // container, not just the bad part.
                this.coordContainer = null;
            }

        }

    }

}
