/*
 * Part of the web stand-in (see WebProxy): the geocoder (geocode-maps.yandex.ru/1.x/), both ways.
 * geocode=<address> finds the place in the gazetteer; geocode=<lon>,<lat> gives the nearest one.
 * The answer is the geocoder's XML: the address text, its parts and "pos" as "lon lat".
 */
package standin;

public class GeocoderService implements Service {
	public void answer(Call call) throws Exception {
		String q = call.param("geocode") == null ? "" : call.param("geocode").trim();
		Gazetteer.Place p;
		String[] ll = q.split("\\s*,\\s*");
		if (ll.length == 2 && ll[0].matches("-?[0-9.]+") && ll[1].matches("-?[0-9.]+"))
			p = Gazetteer.nearest(Double.parseDouble(ll[1]), Double.parseDouble(ll[0]));
		else
			p = Gazetteer.find(q);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ymaps><GeoObjectCollection>"
				+ "<metaDataProperty><GeocoderResponseMetaData><request>" + Gazetteer.xml(q) + "</request><found>"
				+ (p == null ? 0 : 1) + "</found></GeocoderResponseMetaData></metaDataProperty>");
		// Unlike the real geocoder, which can list several matches, this answers with at most one
		// featureMember, so found is only ever 0 or 1.
		if (p != null) {
			sb.append("<featureMember><GeoObject><metaDataProperty><GeocoderMetaData><kind>")
					.append(p.house.isEmpty() ? p.street.isEmpty() ? "locality" : "street" : "house")
					.append("</kind><text>").append(Gazetteer.xml(p.address())).append("</text><AddressDetails><Country><CountryName>")
					.append(Gazetteer.xml(p.country)).append("</CountryName><AdministrativeArea><AdministrativeAreaName>")
					.append(Gazetteer.xml(p.area)).append("</AdministrativeAreaName><Locality><LocalityName>")
					.append(Gazetteer.xml(p.city)).append("</LocalityName>");
			if (!p.street.isEmpty()) {
				sb.append("<Thoroughfare><ThoroughfareName>").append(Gazetteer.xml(p.street)).append("</ThoroughfareName>");
				if (!p.house.isEmpty())
					sb.append("<Premise><PremiseNumber>").append(Gazetteer.xml(p.house)).append("</PremiseNumber></Premise>");
				sb.append("</Thoroughfare>");
			}
			sb.append("</Locality></AdministrativeArea></Country></AddressDetails></GeocoderMetaData></metaDataProperty>"
					+ "<Point><pos>").append(p.lon).append(' ').append(p.lat).append("</pos></Point></GeoObject></featureMember>");
		}
		call.text("text/xml", sb.append("</GeoObjectCollection></ymaps>").toString());
	}
}
