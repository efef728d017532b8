/*
 * Builds a fixed list of Airport objects from string literals and returns it in a Vector. The only
 * method creates a new Vector, constructs one Airport per row from nine string arguments, appends
 * each row right after building it, and returns the vector. Nothing is cached in a field, so every
 * call allocates all 1052 Airport objects again and gives the caller a list that no one else
 * holds. Rows are grouped by the first letter of the second argument, from N through Z, and a
 * row's position in the source is its index in the result.
 */
package com.belnovia.flightview_free;

import com.belnovia.controlxml.Airport;

import java.util.Vector;

/**
 * Holds one static factory method and no fields, so nothing has to be created or set up before
 * calling it. Concurrent callers cannot interfere with each other, because each call works only on
 * its own local variables and returns a vector that it alone has built.
 */
public class DefaultAirports {
	/**
	 * Builds and returns a vector of the default airports, adding each one in turn.
	 */
	public static Vector<Airport> getAirports2() {

		// The vector starts at Vector's default capacity of 10 and doubles each time it fills. The
		// 1052 appends below therefore pass through capacities 20, 40, 80, 160, 320, 640 and 1280,
		// copying the backing array seven times and ending with 228 unused slots. Vector's methods
		// are synchronized, but this vector stays local until the return statement, so no other
		// thread can see it half filled.
		Vector<Airport> airports = new Vector<Airport>();
		// One local variable is reassigned for every row. add stores the reference it is given, so
		// pointing the variable at the next new Airport leaves the already stored object in place.
		// This row becomes index 0. Each constructor call passes nine string literals, never null,
		// with an empty string wherever a slot is blank. In order they are: an upper-case
		// three-letter code, a place name, a region string, a country, an extra label, a longer
		// name, either "1" or empty, and two signed decimal strings.
		Airport airport = new Airport("YNO", "N Spirit Lake", "ON", "Canada", "", "N Spirit Lake", "", "52.49", "-92.971111");
		// Vector.add appends at the end and returns true. That result is ignored, because a Vector
		// accepts every element. After this call the size is 1 and each later add raises it by
		// one, so counting rows from 1, row n in the source ends up at index n minus 1.
		airports.add(airport);

		// Index 1. The place name and the longer name differ here ("Nadi" against "Nadi Intl"),
		// while the previous row repeats the same text in both slots. Code that displays one of
		// these two strings cannot assume that the other one matches it.
		airport = new Airport("NAN", "Nadi", "", "Fiji", "", "Nadi Intl", "", "-17.75539", "177.44338");
		airports.add(airport);

		// Index 2. All nine arguments are string literals, which the JVM interns. Repeated calls
		// therefore pass the very same String instances to the constructor; only the Airport
		// objects and the vector are new on each call.
		airport = new Airport("NDR", "Nador", "", "Morocco", "", "Nador", "", "34.988781", "-3.028206");
		airports.add(airport);

		airport = new Airport("NYM", "Nadym", "", "Russia", "", "Nadym", "", "65.48", "72.703333");
		airports.add(airport);

		airport = new Airport("NGS", "Nagasaki", "", "Japan", "", "Nagasaki", "", "32.91694", "129.91361");
		airports.add(airport);

		airport = new Airport("NGO", "Nagoya", "", "Japan", "", "Chubu Centrair Intl", "", "34.85841", "136.80541");
		airports.add(airport);

		airport = new Airport("NAG", "Nagpur", "", "India", "", "Dr Babasaheb Ambedkar Intl", "", "21.092192", "79.047183");
		airports.add(airport);

		airport = new Airport("OKA", "Naha", "", "Japan", "", "Naha", "", "26.19583", "127.64583");
		airports.add(airport);

		// Index 8. Canadian rows carry a region string in the third slot, and the values for one
		// country vary across the list: this row uses "NF" while the Natuashish row a few places
		// later uses "NL". Grouping or filtering by the exact region string treats the two as
		// separate keys.
		airport = new Airport("YDP", "Nain", "NF", "Canada", "", "Nain", "", "56.54917", "-61.68111");
		airports.add(airport);

		// Indexes 9 and 10 share the place name "Nairobi" and neither has an extra label. A scan
		// that returns the first element whose second argument equals a given name finds the Jomo
		// Kenyatta row and never reaches the Wilson row, so the name alone does not single out one
		// entry.
		airport = new Airport("NBO", "Nairobi", "", "Kenya", "", "Jomo Kenyatta", "", "-1.31917", "36.9275");
		airports.add(airport);

		airport = new Airport("WIL", "Nairobi", "", "Kenya", "", "Wilson", "", "-1.321719", "36.814833");
		airports.add(airport);

		airport = new Airport("SHB", "Nakashibetsu", "", "Japan", "", "Nakashibetsu", "", "43.5775", "144.96");
		airports.add(airport);

		airport = new Airport("NST", "Nakhon Si Thamma", "", "Thailand", "", "Nakhon Si Thammarat", "", "8.471147", "99.955625");
		airports.add(airport);

		airport = new Airport("YQN", "Nakina", "ON", "Canada", "", "Nakina", "", "50.182778", "-86.696389");
		airports.add(airport);

		airport = new Airport("APL", "Nampula", "", "Mozambique", "", "Nampula", "", "-15.10561", "39.2818");
		airports.add(airport);

		airport = new Airport("OSY", "Namsos", "", "Norway", "", "Namsos", "", "64.743", "11.57");
		airports.add(airport);

		// Indexes 16 and 17 both use "Nanaimo" with region "BC" and country "Canada". Only the
		// code, the longer name and the decimal strings tell them apart, so a lookup that must
		// return exactly one entry has to key on the first argument.
		airport = new Airport("YCD", "Nanaimo", "BC", "Canada", "", "Nanaimo", "", "49.05233", "-123.87017");
		airports.add(airport);

		airport = new Airport("ZNA", "Nanaimo", "BC", "Canada", "", "Nanaimo Harbour", "", "49.16958", "-123.93557");
		airports.add(airport);

		airport = new Airport("KHN", "Nanchang", "", "China", "", "Nanchang Chahgbei Intl", "", "28.865", "115.9");
		airports.add(airport);

		airport = new Airport("NAO", "Nanchong", "", "China", "", "Nanchong Gaoping", "", "30.793889", "106.159722");
		airports.add(airport);

		airport = new Airport("NDC", "Nanded", "", "India", "", "Nanded", "", "19.18194", "77.31861");
		airports.add(airport);

		airport = new Airport("YSR", "Nanisivik", "NU", "Canada", "", "Nanisivik", "", "72.98222", "-84.61361");
		airports.add(airport);

		airport = new Airport("NKG", "Nanjing", "", "China", "", "Lukou", "", "31.742042", "118.862025");
		airports.add(airport);

		airport = new Airport("SHM", "Nanki-Shirahama", "", "Japan", "", "Nanki-Shirahama", "", "33.662222", "135.364444");
		airports.add(airport);

		airport = new Airport("NNG", "Nanning", "", "China", "", "Wuxu", "", "22.608267", "108.172442");
		airports.add(airport);

		airport = new Airport("NTE", "Nantes", "", "France", "", "Nantes/Atlantique", "", "47.15667", "-1.61167");
		airports.add(airport);

		airport = new Airport("NTG", "Nantong", "", "China", "", "Nantong Xingdong", "", "32.070833", "120.975556");
		airports.add(airport);

		// Index 27. Rows whose fourth argument is "US" carry a two-letter state string such as
		// "MA" in the third slot. Many rows for other countries leave that slot empty, so the
		// third value can be an empty string for any given country.
		airport = new Airport("ACK", "Nantucket", "MA", "US", "", "Nantucket Memorial", "", "41.25305", "-70.06018");
		airports.add(airport);

		// Index 28. The eighth argument "0.017" has three decimals, while the next row's
		// "60.69028" has five and others have six. The decimal strings are not padded to a common
		// width, so their lengths vary from row to row: 5 characters here against 8 in the next
		// row.
		airport = new Airport("NYK", "Nanyuki", "", "Kenya", "", "Nanyuki", "", "0.017", "37.067");
		airports.add(airport);

		airport = new Airport("WNA", "Napakiak", "AK", "US", "", "Napakiak", "", "60.69028", "-161.97861");
		airports.add(airport);

		airport = new Airport("PKA", "Napaskiak", "AK", "US", "", "Napaskiak", "", "60.70278", "-161.77833");
		airports.add(airport);

		airport = new Airport("NPE", "Napier", "", "New Zealand", "", "Hawke's Bay", "", "-39.46833", "176.87167");
		airports.add(airport);

		airport = new Airport("APF", "Naples", "FL", "US", "", "Naples Muni", "", "26.1525", "-81.77528");
		airports.add(airport);

		airport = new Airport("NAP", "Naples", "", "Italy", "", "Naples", "", "40.88444", "14.29083");
		airports.add(airport);

		airport = new Airport("NRA", "Narrandera", "", "Australia", "", "Narrandera", "", "-34.702222", "146.512222");
		airports.add(airport);

		airport = new Airport("JNS", "Narsaq", "", "Greenland", "", "Narsaq Heliport", "", "60.91667", "-46.05861");
		airports.add(airport);

		airport = new Airport("UAK", "Narsarsauaq", "", "Greenland", "", "Narsarsauaq", "", "61.160517", "-45.425978");
		airports.add(airport);

		airport = new Airport("NVK", "Narvik", "", "Norway", "", "Framnes", "", "68.425", "17.425");
		airports.add(airport);

		airport = new Airport("NNM", "Naryan-Mar", "", "Russia", "", "Naryan-Mar", "", "67.633333", "53.05");
		airports.add(airport);

		// Index 39 is the first row whose seventh argument is "1" rather than the empty string;
		// all 39 earlier rows pass an empty string there. Only the values "1" and "" occur in that
		// slot anywhere in the list, so a test against any other value matches no row.
		airport = new Airport("BNA", "Nashville", "TN", "US", "", "Nashville Intl", "1", "36.12447", "-86.67819");
		airports.add(airport);

		airport = new Airport("NAS", "Nassau", "", "Bahamas", "", "Nassau Intl", "", "25.03896", "-77.46623");
		airports.add(airport);

		airport = new Airport("NAT", "Natal", "", "Brazil", "", "Augusto Severo Intl", "", "-5.90833", "-35.2478");
		airports.add(airport);

		airport = new Airport("YNA", "Natashquan", "QC", "Canada", "", "Natashquan", "", "50.19", "-61.78917");
		airports.add(airport);

		airport = new Airport("YNP", "Natuashish", "NL", "Canada", "", "Natuashish", "", "55.91389", "-61.18444");
		airports.add(airport);

		airport = new Airport("NVT", "Navegantes", "", "Brazil", "", "Navegantes", "", "-26.88", "-48.651389");
		airports.add(airport);

		airport = new Airport("NDJ", "Ndjamena", "", "Chad", "", "Ndjamena Hassan Djamous", "", "12.133689", "15.034019");
		airports.add(airport);

		// Index 46. An apostrophe needs no escape inside a double-quoted Java literal. The list is
		// not in String.compareTo order: "N'Dolo" compares below "Ndjamena" because at the second
		// character the apostrophe (code 39) is lower than "d" (code 100), yet here it comes one
		// place after it. Callers that need sorted output must sort the vector themselves.
		airport = new Airport("NLA", "N'Dolo", "", "Zambia", "", "N'Dolo", "", "-12.998139", "28.664944");
		airports.add(airport);

		airport = new Airport("NEG", "Negril", "", "Jamaica", "", "Negril Aerodome", "", "18.34", "-78.338333");
		airports.add(airport);

		airport = new Airport("NVA", "Neiva", "", "Colombia", "", "Benito Salas", "", "2.950258", "-75.294072");
		airports.add(airport);

		airport = new Airport("EAM", "Nejran", "", "Saudi Arabia", "", "Nejran", "", "17.611436", "44.419169");
		airports.add(airport);

		airport = new Airport("NSN", "Nelson", "", "New Zealand", "", "Nelson", "", "-41.29833", "173.22111");
		airports.add(airport);

		airport = new Airport("NLG", "Nelson Lagoon", "AK", "US", "", "Nelson Lagoon", "", "56.0075", "-161.160278");
		airports.add(airport);

		airport = new Airport("MQP", "Nelspruit", "", "South Africa", "", "Kruger Mpumalanga", "", "-25.383189", "31.105603");
		airports.add(airport);

		airport = new Airport("YNS", "Nemaska", "QC", "Canada", "", "Nemiscau", "", "51.691111", "-76.135556");
		airports.add(airport);

		airport = new Airport("KEP", "Nepalgunj", "", "Nepal", "", "Nepalgunj", "", "28.103633", "81.667006");
		airports.add(airport);

		airport = new Airport("YLH", "Neskantaga", "ON", "Canada", "", "Lansdowne House", "", "52.19556", "-87.93417");
		airports.add(airport);

		airport = new Airport("NQN", "Neuquen", "", "Argentina", "", "Presidente Peron", "", "-38.949", "-68.155711");
		airports.add(airport);

		airport = new Airport("EWB", "New Bedford", "MA", "US", "", "New Bedford Regional", "", "41.67614", "-70.95694");
		airports.add(airport);

		airport = new Airport("EWN", "New Bern", "NC", "US", "", "Coastal Carolina Regional", "", "35.07297", "-77.04294");
		airports.add(airport);

		airport = new Airport("TBI", "New Bight", "", "Bahamas", "", "New Bight", "", "24.31528", "-75.45222");
		airports.add(airport);

		airport = new Airport("HVN", "New Haven", "CT", "US", "", "Tweed-New Haven", "", "41.26375", "-72.88681");
		airports.add(airport);

		airport = new Airport("MSY", "New Orleans", "LA", "US", "", "Louis Armstrong New Orleans Intl", "1", "29.99339", "-90.25803");
		airports.add(airport);

		airport = new Airport("NPL", "New Plymouth", "", "New Zealand", "", "New Plymouth", "", "-39.00861", "174.17917");
		airports.add(airport);

		// Index 63 is the first row with a non-empty fifth argument ("Kennedy"); every earlier row
		// passes an empty string there. Where that label is present it differs from the place
		// name, which lets two rows with the same place name, such as the two "New York" rows
		// here, be shown apart.
		airport = new Airport("JFK", "New York", "NY", "US", "Kennedy", "John F Kennedy Intl", "1", "40.63975", "-73.77893");
		airports.add(airport);

		// Index 64. The fifth and sixth arguments are both "LaGuardia". For some rows the extra
		// label repeats the longer name, while for others, such as the previous row, it is a
		// shorter form, so neither relation can be relied on.
		airport = new Airport("LGA", "New York", "NY", "US", "LaGuardia", "LaGuardia", "1", "40.77725", "-73.87261");
		airports.add(airport);

		// Index 65. Newark has its own place name and the "1" marker; it is not a third "New York"
		// row. An exact search on the place name "New York" therefore returns only the two rows
		// just before it, at indexes 63 and 64.
		airport = new Airport("EWR", "Newark", "NJ", "US", "", "Newark Liberty Intl", "1", "40.6925", "-74.16867");
		airports.add(airport);

		airport = new Airport("SWF", "Newburgh", "NY", "US", "", "Stewart Intl", "1", "41.50411", "-74.10483");
		airports.add(airport);

		// Indexes 67 and 68 share both the place name and the longer name "Newcastle". They differ
		// only in code, country and the two decimal strings, so the fourth argument is needed
		// alongside the name to tell them apart.
		airport = new Airport("NTL", "Newcastle", "", "Australia", "", "Newcastle", "", "-32.795", "151.83444");
		airports.add(airport);

		airport = new Airport("NCL", "Newcastle", "", "UK", "", "Newcastle", "", "55.03333", "-1.68333");
		airports.add(airport);

		airport = new Airport("ZNE", "Newman", "", "Australia", "", "Newman", "", "-23.41778", "119.80278");
		airports.add(airport);

		airport = new Airport("ONP", "Newport", "OR", "US", "", "Newport Municipal", "", "44.58036", "-124.05792");
		airports.add(airport);

		airport = new Airport("PHF", "Newport News", "VA", "US", "", "Newport News - Williamsburg Intl", "1", "37.13189", "-76.49297");
		airports.add(airport);

		airport = new Airport("NQY", "Newquay", "", "UK", "", "Newquay Cornwall", "", "50.44083", "-4.99528");
		airports.add(airport);

		airport = new Airport("WWT", "Newtok", "AK", "US", "", "Newtok", "", "60.939167", "-164.641111");
		airports.add(airport);

		airport = new Airport("NHA", "Nha Trang", "", "Vietnam", "", "Nha Trang Air Base", "", "12.2275", "109.1925");
		airports.add(airport);

		airport = new Airport("IAG", "Niagara Falls", "NY", "US", "", "Niagara Falls Intl", "", "43.10733", "-78.94619");
		airports.add(airport);

		airport = new Airport("NIM", "Niamey", "", "Niger", "", "Diori Hamani", "", "13.481547", "2.183614");
		airports.add(airport);

		// Index 77. The fifth argument "Summer Beaver" equals the longer name but not the place
		// name "Nibinamik". The text in the second slot is not always the text that appears in the
		// other name fields, so a search that looks only at one of them can miss this row.
		airport = new Airport("SUR", "Nibinamik", "ON", "Canada", "Summer Beaver", "Summer Beaver", "", "52.708611", "-88.541944");
		airports.add(airport);

		airport = new Airport("NCE", "Nice", "", "France", "", "Cote D Azur", "", "43.66067", "7.21758");
		airports.add(airport);

		// Index 79. The country string here is "N Cyprus", which differs from the "Cyprus" used by
		// the Paphos row later on. Grouping by exact country string puts the two rows in separate
		// groups.
		airport = new Airport("ECN", "Nicosia", "", "N Cyprus", "", "Ercan Intl", "", "35.15972", "33.5");
		airports.add(airport);

		airport = new Airport("NME", "Nightmute", "AK", "US", "", "Nightmute", "", "60.471", "-164.700833");
		airports.add(airport);

		airport = new Airport("KIJ", "Niigata", "", "Japan", "", "Niigata", "", "37.95589", "139.12072");
		airports.add(airport);

		airport = new Airport("NIB", "Nikolai", "AK", "US", "", "Nikolai", "", "63.018611", "-154.358333");
		airports.add(airport);

		airport = new Airport("IKO", "Nikolski", "AK", "US", "", "Nikolski As", "", "52.94156", "-168.84903");
		airports.add(airport);

		airport = new Airport("FNI", "Nimes", "", "France", "", "Nimes Garons", "", "43.7575", "4.41639");
		airports.add(airport);

		airport = new Airport("NGB", "Ningbo", "", "China", "", "Lishe", "", "29.824944", "121.465069");
		airports.add(airport);

		airport = new Airport("INC", "Ningxia", "", "China", "", "Yinchuan Hedong", "", "38.321667", "106.3925");
		airports.add(airport);

		airport = new Airport("NBC", "Nizhnekamsk", "", "Russia", "", "Begishevo", "", "55.564686", "52.092511");
		airports.add(airport);

		airport = new Airport("NJC", "Nizhnevartovsk", "", "Russia", "", "Nizhnevartovsk", "", "60.949272", "76.483617");
		airports.add(airport);

		airport = new Airport("GOJ", "Nizhniy Novgorod", "", "Russia", "", "Nizhniy Novgorod", "", "56.230119", "43.784042");
		airports.add(airport);

		airport = new Airport("WTK", "Noatak", "AK", "US", "", "Noatak", "", "67.56107", "-162.98035");
		airports.add(airport);

		airport = new Airport("OME", "Nome", "AK", "US", "", "Nome", "", "64.5122", "-165.44525");
		airports.add(airport);

		airport = new Airport("ORV", "Noorvik", "AK", "US", "", "Robert Curtis Memorial", "", "66.81753", "-161.02225");
		airports.add(airport);

		airport = new Airport("ORF", "Norfolk", "VA", "US", "", "Norfolk Intl", "1", "36.89461", "-76.20122");
		airports.add(airport);

		airport = new Airport("NLK", "Norfolk Island", "", "Australia", "", "Norfolk Island", "", "-29.04333", "167.93833");
		airports.add(airport);

		airport = new Airport("NSK", "Norlisk", "", "Russia", "", "Alykel", "", "69.311053", "87.332183");
		airports.add(airport);

		airport = new Airport("YVQ", "Norman Wells", "NT", "Canada", "", "Norman Wells", "", "65.28162", "-126.79822");
		airports.add(airport);

		airport = new Airport("NUS", "Norsup", "", "Vanuatu", "", "Norsup", "", "-16.079722", "167.400556");
		airports.add(airport);

		airport = new Airport("YYB", "North Bay", "ON", "Canada", "", "North Bay", "", "46.36361", "-79.42278");
		airports.add(airport);

		airport = new Airport("OTH", "North Bend", "OR", "US", "", "Southwest Oregon Regional", "", "43.41694", "-124.24703");
		airports.add(airport);

		airport = new Airport("ELH", "North Eleuthera", "", "Bahamas", "", "North Eleuthera", "", "25.47486", "-76.68349");
		airports.add(airport);

		airport = new Airport("VGT", "North Las Vegas", "NV", "US", "", "North Las Vegas", "", "36.21069", "-115.19444");
		airports.add(airport);

		airport = new Airport("LBF", "North Platte", "NE", "US", "", "North Platte Regional / Lee Bird Fld", "", "41.12622", "-100.68367");
		airports.add(airport);

		airport = new Airport("NRL", "North Ronaldsay", "", "UK", "", "North Ronaldsay", "", "59.3666", "-2.43344");
		airports.add(airport);

		airport = new Airport("YNE", "Norway House", "MB", "Canada", "", "Norway House", "", "53.95833", "-97.84417");
		airports.add(airport);

		airport = new Airport("NWI", "Norwich", "", "UK", "", "Norwich", "", "52.67583", "1.28278");
		airports.add(airport);

		airport = new Airport("NKC", "Nouakchott", "", "Mauritiania", "", "Nouakchott", "", "18.097856", "-15.947956");
		airports.add(airport);

		// Indexes 107 and 108 both have place name "Noumea" and country "New Caledonia", and each
		// carries its own fifth label ("Noumea" and "La Tontouta"). The Nairobi pair has no
		// labels, so the label can separate this pair but not that one.
		airport = new Airport("GEA", "Noumea", "", "New Caledonia", "Noumea", "Noumea Magenta", "", "-22.258278", "166.472806");
		airports.add(airport);

		airport = new Airport("NOU", "Noumea", "", "New Caledonia", "La Tontouta", "La Tontouta Intl ", "", "-22.01639", "166.21611");
		airports.add(airport);

		airport = new Airport("OVB", "Novosibirsk", "", "Russia", "", "Tolmachevo", "", "55.0125", "82.65056");
		airports.add(airport);

		airport = new Airport("NUX", "Novy Urengoy", "", "Russia", "", "Novy Urengoy", "", "66.07", "76.521667");
		airports.add(airport);

		airport = new Airport("NOJ", "Noyabrsk", "", "Russia", "", "Noyabrsk", "", "63.183333", "75.27");
		airports.add(airport);

		airport = new Airport("NLD", "Nuevo Laredo", "", "Mexico", "", "Quetzalcoatl Intl", "", "27.44389", "-99.57056");
		airports.add(airport);

		airport = new Airport("NUI", "Nuiqsut", "AK", "US", "", "Nuiqsut", "", "70.21", "-151.005556");
		airports.add(airport);

		airport = new Airport("TBU", "Nuku'alofa", "", "Tonga", "", "Fua'amotu Intl", "", "-21.24111", "-175.14944");
		airports.add(airport);

		airport = new Airport("NCU", "Nukus", "", "Uzbekistan", "", "Nukus", "", "42.488333", "59.623333");
		airports.add(airport);

		airport = new Airport("NUL", "Nulato", "AK", "US", "", "Nulato", "", "64.72931", "-158.07422");
		airports.add(airport);

		airport = new Airport("NUP", "Nunapitchuk", "AK", "US", "", "Nunapitchuk", "", "60.90601", "-162.44059");
		airports.add(airport);

		airport = new Airport("NUE", "Nuremberg", "", "Germany", "", "Nuremberg", "", "49.49861", "11.07806");
		airports.add(airport);

		airport = new Airport("GZO", "Nusatupe", "", "Solomon Islands", "", "Nusatupe", "", "-8.098611", "156.864167");
		airports.add(airport);

		airport = new Airport("GOH", "Nuuk", "", "Greenland", "", "Nuuk", "", "64.19083", "-51.67806");
		airports.add(airport);

		airport = new Airport("UYL", "Nyala", "", "Sudan", "", "Nyala", "", "12.072", "24.895");
		airports.add(airport);

		// Index 122 is the first row whose place name starts with "O". The N rows fill indexes 0
		// to 121, which is 122 entries.
		airport = new Airport("OAK", "Oakland", "CA", "US", "", "Oakland Intl", "1", "37.72131", "-122.22072");
		airports.add(airport);

		airport = new Airport("OAX", "Oaxaca", "", "Mexico", "", "Xoxocotlan Intl", "", "16.99991", "-96.72664");
		airports.add(airport);

		airport = new Airport("OBO", "Obihiro", "", "Japan", "", "Obihiro", "", "42.733333", "143.217222");
		airports.add(airport);

		airport = new Airport("ODS", "Odessa", "", "Ukraine", "", "Odessa International", "", "46.426767", "30.676464");
		airports.add(airport);

		airport = new Airport("OGD", "Ogden", "UT", "US", "", "Ogden - Hinckley", "", "41.19592", "-112.01217");
		airports.add(airport);

		airport = new Airport("OGS", "Ogdensburg", "NY", "US", "", "Ogdensburg Intl", "", "44.68186", "-75.4655");
		airports.add(airport);

		airport = new Airport("YOG", "Ogoki Post", "ON", "Canada", "", "Ogoki Post", "", "51.658611", "-85.901667");
		airports.add(airport);

		airport = new Airport("OIT", "Oita", "", "Japan", "", "Oita", "", "33.479444", "131.737222");
		airports.add(airport);

		airport = new Airport("OKJ", "Okayama", "", "Japan", "", "Okayama", "", "34.75694", "133.85528");
		airports.add(airport);

		airport = new Airport("OHH", "Okha", "", "Russia", "", "Okha", "", "53.583333", "142.933333");
		airports.add(airport);

		airport = new Airport("OKE", "Okierabu", "", "Japan", "", "Okierabu I", "", "27.425522", "128.700903");
		airports.add(airport);

		airport = new Airport("DNA", "Okinawa", "", "Japan", "", "Kadena Air Base", "", "26.35561", "127.76763");
		airports.add(airport);

		airport = new Airport("OKC", "Oklahoma City", "OK", "US", "", "Will Rogers World", "1", "35.39309", "-97.60073");
		airports.add(airport);

		airport = new Airport("OKL", "Oksibil", "", "Indonesia", "", "Oksibil", "", "-4.9", "140.61667");
		airports.add(airport);

		airport = new Airport("OLB", "Olbia", "", "Italy", "", "Olbia Costa Smeralda", "", "40.89861", "9.5175");
		airports.add(airport);

		// Index 137. The region string "YK" is used here and again on the Whitehorse row. Like
		// every other region value, it is passed exactly as written.
		airport = new Airport("YOC", "Old Crow", "YK", "Canada", "", "Old Crow", "", "67.57056", "-139.83917");
		airports.add(airport);

		airport = new Airport("OLH", "Old Harbor", "AK", "US", "", "Old Harbor", "", "57.2181", "-153.26975");
		airports.add(airport);

		airport = new Airport("KOY", "Olga Bay", "AK", "US", "", "Olga Bay Seaplane Base", "", "57.16171", "-154.22981");
		airports.add(airport);

		airport = new Airport("OLP", "Olympic Dam", "", "Australia", "", "Olympic Dam", "", "-30.485", "136.876667");
		airports.add(airport);

		airport = new Airport("OMA", "Omaha", "NE", "US", "", "Eppley Airfield", "1", "41.30317", "-95.89407");
		airports.add(airport);

		airport = new Airport("OMS", "Omsk", "", "Russia", "", "Omsk Tsentralny", "", "54.967042", "73.310514");
		airports.add(airport);

		airport = new Airport("VPE", "Ondjiva", "", "Angola", "", "Ondjiva Pereira", "", "-17.043464", "15.683822");
		airports.add(airport);

		airport = new Airport("ONT", "Ontario", "CA", "US", "", "Ontario Intl", "1", "34.056", "-117.60119");
		airports.add(airport);

		airport = new Airport("ORN", "Oran", "", "Algeria", "", "Es Senia", "", "35.623858", "-0.621183");
		airports.add(airport);

		airport = new Airport("OAG", "Orange", "", "Australia", "", "Orange", "", "-33.381667", "149.133056");
		airports.add(airport);

		airport = new Airport("SNA", "Orange County", "CA", "US", "", "John Wayne Orange County", "1", "33.67567", "-117.86822");
		airports.add(airport);

		airport = new Airport("AUA", "Oranjestad", "", "Aruba", "", "Reina Beatrix Intl", "", "12.50139", "-70.01522");
		airports.add(airport);

		airport = new Airport("DSN", "Ordos", "", "China", "", "Ordos Ejin Horo", "", "39.493889", "109.862222");
		airports.add(airport);

		airport = new Airport("ORB", "Orebro", "", "Sweden", "", "Orebro-Bofors", "", "59.223733", "15.037956");
		airports.add(airport);

		airport = new Airport("REN", "Orenburg", "", "Russia", "", "Tsentralny", "", "51.795786", "55.456744");
		airports.add(airport);

		airport = new Airport("MCO", "Orlando", "FL", "US", "", "Orlando Intl", "1", "28.42939", "-81.30899");
		airports.add(airport);

		airport = new Airport("OER", "Ornskoldsvik", "", "Sweden", "", "Ornskoldsvik", "", "63.408339", "18.990039");
		airports.add(airport);

		airport = new Airport("HOV", "Orsta-Volda", "", "Norway", "", "Hovden", "", "62.18", "6.079");
		airports.add(airport);

		// Indexes 155 and 156 are two "Osaka" rows, both with an empty fifth argument and an empty
		// marker. Only the code, the longer names "Osaka Intl" and "Kansai Intl" and the decimal
		// strings separate them.
		airport = new Airport("ITM", "Osaka", "", "Japan", "", "Osaka Intl", "", "34.785528", "135.438222");
		airports.add(airport);

		airport = new Airport("KIX", "Osaka", "", "Japan", "", "Kansai Intl", "", "34.42731", "135.24407");
		airports.add(airport);

		airport = new Airport("OSS", "Osh", "", "Kyrgyzstan", "", "Osh", "", "40.608989", "72.793269");
		airports.add(airport);

		airport = new Airport("UKK", "Oskemen", "", "Kazakhstan", "", "Oskemen", "", "50.036597", "82.494186");
		airports.add(airport);

		airport = new Airport("OSL", "Oslo", "", "Norway", "", "Gardermoen", "", "60.19392", "11.10036");
		airports.add(airport);

		airport = new Airport("ZYL", "Osmany", "", "Bangladesh", "", "Sylhet", "", "24.963242", "91.866783");
		airports.add(airport);

		airport = new Airport("OST", "Ostend", "", "Belgium", "", "Ostend  Airport", "", "51.198889", "2.862222");
		airports.add(airport);

		airport = new Airport("OSD", "Ostersund", "", "Sweden", "", "Froson", "", "63.194125", "14.502008");
		airports.add(airport);

		airport = new Airport("OSR", "Ostrava", "", "Czech Republic", "", "Mosnov", "", "49.696292", "18.111053");
		airports.add(airport);

		// Index 164. The "1" marker also appears on Canadian rows such as this one, so that value
		// is not tied to the "US" country string, and filtering on it mixes countries.
		airport = new Airport("YOW", "Ottawa", "ON", "Canada", "", "Ottawa Macdonald Cartier Intl", "1", "45.3225", "-75.66917");
		airports.add(airport);

		airport = new Airport("OUA", "Ouagadougou", "", "Burkina Faso", "", "Ouagadougou", "", "12.353194", "-1.512417");
		airports.add(airport);

		airport = new Airport("OUD", "Oujda", "", "Morocco", "", "Angads", "", "34.78715", "-1.923986");
		airports.add(airport);

		airport = new Airport("OUL", "Oulu", "", "Finland", "", "Oulu", "", "64.930061", "25.354564");
		airports.add(airport);

		airport = new Airport("UVE", "Ouvea", "", "New Caledonia", "", "Ouvea", "", "-20.640556", "166.572778");
		airports.add(airport);

		airport = new Airport("KOZ", "Ouzinkie", "AK", "US", "", "Ouzinkie", "", "57.94222", "-152.465");
		airports.add(airport);

		airport = new Airport("OWB", "Owensboro", "KY", "US", "", "Owensboro-Daviess County", "", "37.73883", "-87.16683");
		airports.add(airport);

		airport = new Airport("QOW", "Owerri", "", "Nigeria", "", "Owerri", "", "7.303", "5.489");
		airports.add(airport);

		airport = new Airport("OXF", "Oxford", "", "UK", "", "London - Oxford", "", "51.83694", "-1.32");
		airports.add(airport);

		airport = new Airport("YOH", "Oxford House", "MB", "Canada", "", "Oxford House", "", "54.93306", "-95.27889");
		airports.add(airport);

		airport = new Airport("OXR", "Oxnard", "CA", "US", "", "Oxnard", "", "34.20081", "-119.20722");
		airports.add(airport);

		airport = new Airport("OZC", "Ozamis", "", "Philippines", "", "Ozamis", "", "8.178697", "123.839125");
		airports.add(airport);

		// Index 176 starts the rows whose place name begins with "P". The O group spans indexes
		// 122 to 175, which is 54 entries.
		airport = new Airport("PAD", "Paderborn", "", "Germany", "", "Padeborn Lippstadt", "", "51.614089", "8.616317");
		airports.add(airport);

		airport = new Airport("PAH", "Paducah", "KY", "US", "", "Barkley Regional", "", "37.06029", "-88.77296");
		airports.add(airport);

		airport = new Airport("PGA", "Page", "AZ", "US", "", "Page Municipal", "", "36.92608", "-111.44836");
		airports.add(airport);

		airport = new Airport("PPG", "Pago Pago", "", "American Samoa", "", "Pago Pago Intl", "", "-14.331", "-170.7105");
		airports.add(airport);

		airport = new Airport("PCE", "Painter Creek", "AK", "US", "", "Painter Creek", "", "57.09299", "-157.2583");
		airports.add(airport);

		airport = new Airport("PKZ", "Pakse", "", "Laos", "", "Pakse", "", "15.132053", "105.781417");
		airports.add(airport);

		airport = new Airport("PLQ", "Palanga", "", "Lithuania", "", "Palanga", "", "55.973228", "21.093856");
		airports.add(airport);

		airport = new Airport("PKY", "Palangkaraya", "", "Indonesia", "", "Palangkaraya", "", "-2.22513", "113.943");
		airports.add(airport);

		airport = new Airport("PLM", "Palembang", "", "Indonesia", "", "Sultan Mahmud Badaruddin Ii Intl", "", "-2.897922", "104.701378");
		airports.add(airport);

		airport = new Airport("PMO", "Palermo", "", "Italy", "", "Falcone-Borsellino", "", "38.18194", "13.09944");
		airports.add(airport);

		airport = new Airport("PSP", "Palm Springs", "CA", "US", "", "Palm Springs Intl", "1", "33.82967", "-116.50669");
		airports.add(airport);

		airport = new Airport("PMI", "Palma de Mallorca", "", "Spain", "", "Palma de Mallorca", "", "39.55167", "2.73889");
		airports.add(airport);

		airport = new Airport("PMW", "Palmas", "", "Brazil", "", "Palmas", "", "-10.29", "-48.35778");
		airports.add(airport);

		airport = new Airport("PMR", "Palmerston North", "", "New Zealand", "", "Palmerston North Intl", "", "-40.32056", "175.61694");
		airports.add(airport);

		airport = new Airport("PNA", "Pamplona", "", "Spain", "", "Pamplona Airport", "", "42.770039", "-1.646331");
		airports.add(airport);

		// Indexes 191 to 194 all use the place name "Panama City". The first two have region "FL"
		// and country "US"; the last two have an empty region and country "Panama". Telling the
		// four apart needs both the country and the code. Only the first row carries a fifth
		// label, "Beaches", and none carries the marker.
		airport = new Airport("ECP", "Panama City", "FL", "US", "Beaches", "Northwest Florida Beaches Intl", "", "30.35824", "-85.7956");
		airports.add(airport);

		airport = new Airport("PFN", "Panama City", "FL", "US", "", "Panama City - Bay Co Intl", "", "30.21208", "-85.68281");
		airports.add(airport);

		airport = new Airport("PAC", "Panama City", "", "Panama", "", "Marcos A Gelabert Intl", "", "8.973339", "-79.555583");
		airports.add(airport);

		airport = new Airport("PTY", "Panama City", "", "Panama", "", "Tocumen Intl", "", "9.07136", "-79.38345");
		airports.add(airport);

		airport = new Airport("PKN", "Pangkalan Bun", "", "Indonesia", "", "Iskandar", "", "-2.70417", "111.6705");
		airports.add(airport);

		airport = new Airport("PGK", "Pangkalpinang", "", "Indonesia", "", "Depati Amir", "", "-2.1622", "106.139064");
		airports.add(airport);

		airport = new Airport("YXP", "Pangnirtung", "NU", "Canada", "", "Pangnirtung", "", "66.145", "-65.71361");
		airports.add(airport);

		airport = new Airport("PNL", "Pantelleria", "", "Italy", "", "Pantelleria", "", "36.816519", "11.968864");
		airports.add(airport);

		airport = new Airport("PFO", "Paphos", "", "Cyprus", "", "Paphos", "", "34.71833", "32.485");
		airports.add(airport);

		airport = new Airport("PBO", "Paraburdoo", "", "Australia", "", "Paraburdoo", "", "-23.171111", "117.745278");
		airports.add(airport);

		airport = new Airport("LSP", "Paraguana", "", "Venezuela", "", "Josefa Camejo Intl Apt", "", "11.780775", "-70.151497");
		airports.add(airport);

		airport = new Airport("PBM", "Paramaribo", "", "Suriname", "", "Pengel Intl", "", "5.45283", "-55.18778");
		airports.add(airport);

		// Indexes 203 and 204 are the two "Paris" rows. Both fill the fifth label ("DeGaulle" and
		// "Orly"), but only the first has the "1" marker, so a filter on that marker keeps one of
		// the two.
		airport = new Airport("CDG", "Paris", "", "France", "DeGaulle", "Charles DeGaulle", "1", "49.01278", "2.55");
		airports.add(airport);

		airport = new Airport("ORY", "Paris", "", "France", "Orly", "Orly", "", "48.72528", "2.35944");
		airports.add(airport);

		airport = new Airport("PKB", "Parkersburg", "WV", "US", "", "Mid-Ohio Valley Regional", "", "39.3451", "-81.4392");
		airports.add(airport);

		airport = new Airport("PMF", "Parma", "", "Italy", "", "Parma", "", "44.82222", "10.29528");
		airports.add(airport);

		airport = new Airport("PBH", "Paro", "", "Bhutan", "", "Paro", "", "27.403192", "89.424606");
		airports.add(airport);

		airport = new Airport("PAS", "Paros", "", "Greece", "", "Paros", "", "37.067", "25.1");
		airports.add(airport);

		airport = new Airport("PSC", "Pasco", "WA", "US", "", "Tri-Cities", "", "46.26469", "-119.11903");
		airports.add(airport);

		airport = new Airport("PSO", "Pasto", "", "Colombia", "", "Antonio Narino", "", "1.392844", "-77.290822");
		airports.add(airport);

		airport = new Airport("PAT", "Patna", "", "India", "", "Patna Airport", "", "25.591317", "85.087992");
		airports.add(airport);

		airport = new Airport("GPA", "Patras", "", "Greece", "", "Araxos", "", "38.15111", "21.42556");
		airports.add(airport);

		airport = new Airport("PUF", "Pau", "", "France", "", "Pau Pyrenees", "", "43.38", "-0.418611");
		airports.add(airport);

		airport = new Airport("YPC", "Paulatuk", "NT", "Canada", "", "Paulatuk", "", "69.36111", "-124.05861");
		airports.add(airport);

		// Index 215. The fifth label "Grand Canyon West" is longer than the place name "Peach
		// Springs" and shares no words with it. No fixed relation in length or content holds
		// between the fifth slot and the second.
		airport = new Airport("GCW", "Peach Springs", "AZ", "US", "Grand Canyon West", "Grand Canyon West", "", "35.99028", "-113.81639");
		airports.add(airport);

		airport = new Airport("PEC", "Pelican", "AK", "US", "", "Pelican Seaplane Base", "", "57.955278", "-136.236389");
		airports.add(airport);

		airport = new Airport("PLN", "Pellston", "MI", "US", "", "Pellston Regional / Emmet County", "", "45.57092", "-84.79672");
		airports.add(airport);

		airport = new Airport("PET", "Pelotas", "", "Brazil", "", "Pelotas", "", "-31.718353", "-52.327689");
		airports.add(airport);

		// Indexes 219 and 220 share the place name "Pemba" but are in different countries,
		// "Mozambique" and "Tanzania". Their longer names, "Pemba" and "Wawi", also differ, so
		// either the country or the longer name separates them.
		airport = new Airport("POL", "Pemba", "", "Mozambique", "", "Pemba", "", "-12.986753", "40.522492");
		airports.add(airport);

		airport = new Airport("PMA", "Pemba", "", "Tanzania", "", "Wawi", "", "-5.257264", "39.811417");
		airports.add(airport);

		airport = new Airport("PEN", "Penangi.", "", "Malaysia", "", "Penang Intl", "", "5.297139", "100.276864");
		airports.add(airport);

		airport = new Airport("PDT", "Pendleton", "OR", "US", "", "Eastern Oregon Regional / Pendleton", "", "45.69506", "-118.84144");
		airports.add(airport);

		airport = new Airport("PNS", "Pensacola", "FL", "US", "", "Pensacola Regional", "1", "30.47343", "-87.18661");
		airports.add(airport);

		airport = new Airport("YYF", "Penticton", "BC", "Canada", "", "Penticton", "", "49.46306", "-119.60222");
		airports.add(airport);

		airport = new Airport("PZE", "Penzance", "", "UK", "", "Penzance Heliport", "", "50.12806", "-5.51833");
		airports.add(airport);

		airport = new Airport("PIA", "Peoria", "IL", "US", "", "Greater Peoria Regional", "", "40.6642", "-89.69326");
		airports.add(airport);

		airport = new Airport("PEI", "Pereira", "", "Colombia", "", "Matecana Intl", "", "4.8125", "-75.73944");
		airports.add(airport);

		airport = new Airport("PEE", "Perm", "", "Russia", "", "Bolshoye Savino", "", "57.91667", "56.02667");
		airports.add(airport);

		airport = new Airport("PGF", "Perpignan", "", "France", "", "Perpignan - Rivesaltes", "", "42.74056", "2.87056");
		airports.add(airport);

		airport = new Airport("PER", "Perth", "", "Australia", "", "Perth", "", "-31.94335", "115.95607");
		airports.add(airport);

		airport = new Airport("PEG", "Perugia", "", "Italy", "", "Perugia", "", "43.09583", "12.51306");
		airports.add(airport);

		airport = new Airport("PSR", "Pescara", "", "Italy", "", "Abruzzo Intl", "", "42.431667", "14.181111");
		airports.add(airport);

		airport = new Airport("PEW", "Peshawar", "", "Pakistan", "", "Peshawar", "", "33.993911", "71.514581");
		airports.add(airport);

		airport = new Airport("PSG", "Petersburg", "AK", "US", "", "Petersburg James A Johnson", "", "56.80167", "-132.94528");
		airports.add(airport);

		airport = new Airport("PNZ", "Petrolina", "", "Brazil", "", "Petrolina", "", "-9.362411", "-40.569097");
		airports.add(airport);

		airport = new Airport("PKC", "Petropavlovsk-Kamchatsky", "", "Russia", "", "Petropavlovsk - Kamchatsky", "", "53.1677", "158.4536");
		airports.add(airport);

		airport = new Airport("PHL", "Philadelphia", "PA", "US", "", "Philadelphia Intl", "1", "39.87225", "-75.24087");
		airports.add(airport);

		airport = new Airport("PHS", "Phitsanulok", "", "Thailand", "", "Phitsanulok", "", "16.782939", "100.279122");
		airports.add(airport);

		airport = new Airport("PNH", "Phm Penh", "", "Cambodia", "", "Pochentong Intl", "", "11.546556", "104.844139");
		airports.add(airport);

		// Indexes 240 and 241 both use "Phoenix", "AZ" and "US", and both carry the "1" marker.
		// Only the first has a fifth label ("Mesa"), so filtering by the marker keeps both rows,
		// while filtering by a non-empty label keeps one.
		airport = new Airport("AZA", "Phoenix", "AZ", "US", "Mesa", "Phoenix-Mesa Gateway", "1", "33.30783", "-111.65547");
		airports.add(airport);

		airport = new Airport("PHX", "Phoenix", "AZ", "US", "", "Phoenix Sky Harbor Intl", "1", "33.43428", "-112.01158");
		airports.add(airport);

		airport = new Airport("UIH", "Phu Cat", "", "Vietnam", "", "Qui Nhon", "", "13.955", "109.042222");
		airports.add(airport);

		airport = new Airport("HKT", "Phuket", "", "Thailand", "", "Phuket Intl", "", "8.1132", "98.316872");
		airports.add(airport);

		airport = new Airport("YPL", "Pickle Lake", "ON", "Canada", "", "Pickle Lake", "", "51.44639", "-90.21417");
		airports.add(airport);

		airport = new Airport("PIR", "Pierre", "SD", "US", "", "Pierre Regional", "", "44.38269", "-100.28597");
		airports.add(airport);

		airport = new Airport("PZB", "Pietermaritzburg", "", "South Africa", "", "Pietermaritzburg", "", "-29.648975", "30.398667");
		airports.add(airport);

		airport = new Airport("WNP", "Pili", "", "Philippines", "", "Naga", "", "13.584886", "123.270239");
		airports.add(airport);

		airport = new Airport("PIP", "Pilot Point", "AK", "US", "", "Pilot Point", "", "57.580278", "-157.571944");
		airports.add(airport);

		airport = new Airport("PQS", "Pilot Station", "AK", "US", "", "Pilot Station", "", "61.934444", "-162.89");
		airports.add(airport);

		airport = new Airport("PSA", "Pisa", "", "Italy", "", "Galileo Galilei", "", "43.683889", "10.3925");
		airports.add(airport);

		airport = new Airport("PIT", "Pittsburgh", "PA", "US", "", "Pittsburgh Intl", "1", "40.49147", "-80.23286");
		airports.add(airport);

		airport = new Airport("PIU", "Piura", "", "Peru", "", "Capt Guillermo Concha Iberico", "", "-5.20575", "-80.616444");
		airports.add(airport);

		airport = new Airport("PLJ", "Placencia", "", "Belize", "", "Placencia", "", "16.53694", "-88.36167");
		airports.add(airport);

		airport = new Airport("MRU", "Plaisance", "", "Mauritius", "", "Seewoosagur Ramgoolam Intl", "", "-20.43", "57.68306");
		airports.add(airport);

		airport = new Airport("PTU", "Platinum", "AK", "US", "", "Platinum", "", "59.01135", "-161.8197");
		airports.add(airport);

		airport = new Airport("PBG", "Plattsburgh", "NY", "US", "", "Plattsburgh Intl", "", "44.65094", "-73.46814");
		airports.add(airport);

		airport = new Airport("PXU", "Pleiku", "", "Vietnam", "", "Pleiku", "", "14.004522", "108.017158");
		airports.add(airport);

		airport = new Airport("PDV", "Plovdiv", "", "Bulgaria", "", "Plovdiv", "", "42.06778", "24.86472");
		airports.add(airport);

		airport = new Airport("PIH", "Pocatello", "ID", "US", "", "Pocatello Regional", "", "42.90981", "-112.59592");
		airports.add(airport);

		airport = new Airport("TGD", "Podgorica", "", "Montenegro", "", "Podgorica", "", "42.35944", "19.25194");
		airports.add(airport);

		airport = new Airport("KPO", "Pohang", "", "South Korea", "", "Pohang Aero", "", "35.987858", "129.420486");
		airports.add(airport);

		airport = new Airport("KPB", "Point Baker", "AK", "US", "", "Point Baker Seaplane Base", "", "56.351944", "-133.6225");
		airports.add(airport);

		airport = new Airport("PHO", "Point Hope", "AK", "US", "", "Point Hope", "", "68.34883", "-166.79935");
		airports.add(airport);

		airport = new Airport("PIZ", "Point Lay", "AK", "US", "", "Point Lay Lrrs", "", "69.73288", "-163.00534");
		airports.add(airport);

		airport = new Airport("PNR", "Pointe Noire", "", "Congo", "", "Pointe Noire", "", "-4.816028", "11.886597");
		airports.add(airport);

		airport = new Airport("PTP", "Pointe-A-Pitre", "", "Guadeloupe", "", "Pointe-A-Pitre", "", "16.26667", "-61.51668");
		airports.add(airport);

		airport = new Airport("PIS", "Poitiers", "", "France", "", "Poitiers - Biard", "", "46.58778", "0.30667");
		airports.add(airport);

		airport = new Airport("PKR", "Pokhara", "", "Nepal", "", "Pokhara", "", "28.200539", "83.981283");
		airports.add(airport);

		airport = new Airport("PTG", "Polokwane", "", "South Africa", "", "Polokwane", "", "-23.926089", "29.484422");
		airports.add(airport);

		airport = new Airport("PSE", "Ponce", "PR", "US", "", "Mercedita", "", "18.00831", "-66.56303");
		airports.add(airport);

		airport = new Airport("YIO", "Pond Inlet", "NU", "Canada", "", "Pond Inlet", "", "72.68333", "-77.96667");
		airports.add(airport);

		// Index 272. The third slot holds "Azores" for a "Portugal" row, so region strings are not
		// limited to two-letter abbreviations. The Terceira row later uses the same value.
		airport = new Airport("PDL", "Ponta Delgada", "Azores", "Portugal", "", "Ponta Delgada", "", "37.74118", "-25.69787");
		airports.add(airport);

		airport = new Airport("PNK", "Pontianak", "", "Indonesia", "", "Supadio", "", "-0.150711", "109.403892");
		airports.add(airport);

		airport = new Airport("PPN", "Popayan", "", "Colombia", "", "Guillermo Leon Valencia", "", "2.4544", "-76.609319");
		airports.add(airport);

		airport = new Airport("YHP", "Poplar Hill", "ON", "Canada", "", "Poplar Hill", "", "52.113333", "-94.255556");
		airports.add(airport);

		airport = new Airport("YPB", "Port Allbertni", "AB", "Canada", "", "Port Allbertni", "", "50.63361", "-111.925");
		airports.add(airport);

		airport = new Airport("CLM", "Port Angeles", "WA", "US", "", "William R Fairchild Intl", "", "48.12019", "-123.49969");
		airports.add(airport);

		airport = new Airport("PAP", "Port Au Prince", "", "Haiti", "", "Port Au Prince Intl", "", "18.58005", "-72.29254");
		airports.add(airport);

		airport = new Airport("KPY", "Port Bailey", "AK", "US", "", "Port Bailey Seaplane Base", "", "57.93", "-153.04056");
		airports.add(airport);

		airport = new Airport("IXZ", "Port Blair", "", "India", "", "Veer Savarkar Intl", "", "11.641161", "92.729744");
		airports.add(airport);

		airport = new Airport("KPC", "Port Clarence", "AK", "US", "", "Port Clarence Cgs", "", "65.25366", "-166.85852");
		airports.add(airport);

		airport = new Airport("PLZ", "Port Elizabeth", "", "South Africa", "", "Port Elizabeth", "", "-33.984919", "25.617275");
		airports.add(airport);

		airport = new Airport("PGM", "Port Graham", "AK", "US", "", "Port Graham", "", "59.34826", "-151.83154");
		airports.add(airport);

		airport = new Airport("PHC", "Port Harcourt", "", "Nigeria", "", "Port Harcourt Intl", "", "5.015494", "6.949594");
		airports.add(airport);

		airport = new Airport("YZT", "Port Hardy", "BC", "Canada", "", "Port Hardy", "", "50.68056", "-127.36667");
		airports.add(airport);

		airport = new Airport("PHE", "Port Hedland", "", "Australia", "", "Port Hedland Intl", "", "-20.37778", "118.62639");
		airports.add(airport);

		airport = new Airport("PTH", "Port Heiden", "AK", "US", "", "Port Heiden", "", "56.95917", "-158.63333");
		airports.add(airport);

		airport = new Airport("PLO", "Port Lincoln", "", "Australia", "", "Port Lincoln", "", "-34.605278", "135.880278");
		airports.add(airport);

		airport = new Airport("ORI", "Port Lions", "AK", "US", "", "Port Lions", "", "57.88538", "-152.8461");
		airports.add(airport);

		airport = new Airport("PQQ", "Port Macquarie", "", "Australia", "", "Port Macquarie", "", "-31.43583", "152.86333");
		airports.add(airport);

		airport = new Airport("PML", "Port Moller", "AK", "US", "", "Port Moller", "", "56.006111", "-160.560833");
		airports.add(airport);

		airport = new Airport("POM", "Port Moresby", "", "Papua New Guinea", "", "Jacksons Intl", "", "-9.443383", "147.22005");
		airports.add(airport);

		airport = new Airport("POS", "Port Of Spain", "", "Trinidad Tobago", "", "Piarco", "", "10.59537", "-61.33724");
		airports.add(airport);

		airport = new Airport("PPV", "Port Protection", "AK", "US", "", "Port Protection Seaplane Base", "", "56.328889", "-133.61");
		airports.add(airport);

		airport = new Airport("PZU", "Port Sudan", "", "Sudan", "", "Port Sudan", "", "19.433639", "37.234075");
		airports.add(airport);

		airport = new Airport("VLI", "Port Vila", "", "Vanuatu", "", "Bauerfield Intl", "", "-17.69917", "168.31972");
		airports.add(airport);

		// Indexes 297 and 298 share "Portland" and country "US" and both carry the marker. Only
		// the regions differ, "ME" and "OR", so for US rows it is the pair of place name and
		// region that separates cities with the same name.
		airport = new Airport("PWM", "Portland", "ME", "US", "", "Portland Intl Jetport", "1", "43.64617", "-70.30928");
		airports.add(airport);

		airport = new Airport("PDX", "Portland", "OR", "US", "", "Portland Intl", "1", "45.58853", "-122.59748");
		airports.add(airport);

		airport = new Airport("OPO", "Porto", "", "Portugal", "", "Porto", "", "41.24806", "-8.68139");
		airports.add(airport);

		airport = new Airport("POA", "Porto Alegre", "", "Brazil", "", "Salgado Filho Intl", "", "-29.99389", "-51.17111");
		airports.add(airport);

		airport = new Airport("PXO", "Porto Santo", "", "Portugal", "", "Porto Santo", "", "33.07333", "-16.34972");
		airports.add(airport);

		airport = new Airport("BPS", "Porto Seguro", "", "Brazil", "", "Porto Seguro", "", "-16.43864", "-39.08092");
		airports.add(airport);

		airport = new Airport("PVH", "Porto Velho", "", "Brazil", "", "Porto Velho", "", "-8.709294", "-63.902281");
		airports.add(airport);

		airport = new Airport("YSO", "Postville", "NF", "Canada", "", "Postville", "", "54.910278", "-59.785");
		airports.add(airport);

		airport = new Airport("YPW", "Powell River", "BC", "Canada", "", "Powell River", "", "49.83417", "-124.5");
		airports.add(airport);

		airport = new Airport("PAZ", "Poza Rica", "", "Mexico", "", "El Tajin Intl", "", "20.6025", "-97.460833");
		airports.add(airport);

		airport = new Airport("POZ", "Poznan", "", "Poland", "", "Poznan - Lawica", "", "52.42111", "16.82639");
		airports.add(airport);

		airport = new Airport("PRG", "Prague", "", "Czech Republic", "", "Ruzyne", "", "50.10083", "14.26");
		airports.add(airport);

		airport = new Airport("RAI", "Praia", "", "Cape Verde", "", "Praia Intl", "", "14.92528", "-23.50305");
		airports.add(airport);

		airport = new Airport("PRI", "Praslin Island", "", "Seychelles", "", "Praslin Island", "", "-4.319292", "55.691417");
		airports.add(airport);

		airport = new Airport("PRC", "Prescott", "AZ", "US", "", "Ernest A. Love Field", "", "34.65444", "-112.41961");
		airports.add(airport);

		airport = new Airport("PPB", "Presidente Prude", "", "Brazil", "", "A. De Barros", "", "-22.1", "-51.45");
		airports.add(airport);

		airport = new Airport("PQI", "Presque Isle", "ME", "US", "", "Northern Maine / Presque Isle", "", "46.68897", "-68.04481");
		airports.add(airport);

		airport = new Airport("YXS", "Prince George", "BC", "Canada", "", "Prince George", "1", "53.88944", "-122.67889");
		airports.add(airport);

		airport = new Airport("YPR", "Prince Rupert", "BC", "Canada", "", "Prince Rupert", "", "54.28611", "-130.44472");
		airports.add(airport);

		airport = new Airport("PRN", "Pristina", "", "Kosovo", "", "Pristina", "", "42.57278", "21.03583");
		airports.add(airport);

		airport = new Airport("PPP", "Proserpine", "", "Australia", "", "Whitsunday Coast", "", "-20.495", "148.55167");
		airports.add(airport);

		airport = new Airport("PVD", "Providence", "RI", "US", "", "T F Green State", "1", "41.724", "-71.42822");
		airports.add(airport);

		airport = new Airport("PLS", "Providenciales", "", "Turks and Caicos", "", "Providenciales", "", "21.77362", "-72.26589");
		airports.add(airport);

		airport = new Airport("PVC", "Provincetown", "MA", "US", "", "Provincetown Municipal", "", "42.072", "-70.22138");
		airports.add(airport);

		airport = new Airport("PVU", "Provo", "UT", "US", "", "Provo Muni", "", "40.21919", "-111.72336");
		airports.add(airport);

		airport = new Airport("PCL", "Pucallpa", "", "Peru", "", "David Abenzur Rengifo", "", "-8.377939", "-74.574297");
		airports.add(airport);

		airport = new Airport("PBC", "Puebla", "", "Mexico", "", "Hermanos Serdan Intl", "", "19.15814", "-98.37145");
		airports.add(airport);

		airport = new Airport("PUB", "Pueblo", "CO", "US", "", "Pueblo Memorial", "", "38.28914", "-104.4965");
		airports.add(airport);

		airport = new Airport("PUU", "Puerto Asis", "", "Colombia", "", "Tres De Mayo", "", "0.505228", "-76.500836");
		airports.add(airport);

		airport = new Airport("FUE", "Puerto Del Rosario", "", "Spain", "", "Fuerteventura", "", "28.45278", "-13.86389");
		airports.add(airport);

		airport = new Airport("PXM", "Puerto Escondido", "", "Mexico", "", "Puerto Escondido Intl", "", "15.87667", "-97.08889");
		airports.add(airport);

		airport = new Airport("PJM", "Puerto Jimenez", "", "Costa Rica", "", "Puerto Jimenez", "", "8.53333", "-83.3");
		airports.add(airport);

		airport = new Airport("PEM", "Puerto Maldonado", "", "Peru", "", "Padre Aldamiz", "", "-12.613806", "-69.229056");
		airports.add(airport);

		airport = new Airport("PMC", "Puerto Montt", "", "Chile", "", "El Tepual Intl", "", "-41.438886", "-73.093953");
		airports.add(airport);

		airport = new Airport("PZO", "Puerto Ordaz", "", "Venezuela", "", "Manuel Carlos Piar Guayana", "", "8.288528", "-62.760361");
		airports.add(airport);

		airport = new Airport("POP", "Puerto Plata", "", "Dominican Republic", "", "Gregorio Luperon Intl", "", "19.7579", "-70.57003");
		airports.add(airport);

		airport = new Airport("PPS", "Puerto Princesa", "", "Philippines", "", "Puerto Princesa", "", "9.742119", "118.758731");
		airports.add(airport);

		airport = new Airport("PVR", "Puerto Vallarta", "", "Mexico", "", "Gustavo Diaz Ordaz Intl", "", "20.68008", "-105.25417");
		airports.add(airport);

		airport = new Airport("PUY", "Pula", "", "Croatia", "", "Pula", "", "44.89361", "13.92222");
		airports.add(airport);

		// Index 336. The place name holds a slash and a comma within one literal and is passed as
		// a single argument. Splitting names on commas or on slashes would cut this value into
		// three pieces: "Pullman", "Moscow" and "Id".
		airport = new Airport("PUW", "Pullman/Moscow,Id", "WA", "US", "", "Pullman/Moscow Regional", "", "46.74386", "-117.10958");
		airports.add(airport);

		airport = new Airport("PNQ", "Pune", "", "India", "", "Pune Airport", "", "18.582111", "73.919697");
		airports.add(airport);

		airport = new Airport("PUQ", "Punta Arenas", "", "Chile", "", "Carlos Ibanez Del Campo Intl", "", "-53.002642", "-70.854586");
		airports.add(airport);

		airport = new Airport("PUJ", "Punta Cana", "", "Dominican Republic", "", "Punta Cana Intl", "", "18.56737", "-68.36343");
		airports.add(airport);

		airport = new Airport("PDP", "Punta Del Este", "", "Uruguay", "", "Capitan Curbelo Intl", "", "-34.855139", "-55.094278");
		airports.add(airport);

		// Indexes 341 and 342 are both "Punta Gorda": one with "FL" and "US", the other with an
		// empty region and "Belize". The country is enough to separate them.
		airport = new Airport("PGD", "Punta Gorda", "FL", "US", "", "Charlotte County", "", "26.91957", "-81.99057");
		airports.add(airport);

		airport = new Airport("PND", "Punta Gorda", "", "Belize", "", "Punta Gorda", "", "16.10222", "-88.80806");
		airports.add(airport);

		airport = new Airport("YPX", "Puvirnituq", "QC", "Canada", "", "Puvirnituq", "", "60.05056", "-77.28694");
		airports.add(airport);

		// Index 344 starts the "Q" group. The P rows occupy indexes 176 to 343, which is 168
		// entries.
		airport = new Airport("JQA", "Qaarsut", "", "Greenland", "", "Qaarsut", "", "70.732", "-52.703");
		airports.add(airport);

		airport = new Airport("AQI", "Qaisumah", "", "Saudi Arabia", "", "Qaisumah", "", "28.33519", "46.12507");
		airports.add(airport);

		airport = new Airport("JJU", "Qaqortoq", "", "Greenland", "", "Qaqortoq Heliport", "", "60.71583", "-46.02944");
		airports.add(airport);

		airport = new Airport("YVM", "Qikiqtarjuaq", "NU", "Canada", "", "Qikiqtarjuaq", "", "67.54583", "-64.03139");
		airports.add(airport);

		airport = new Airport("TAO", "Qingdao", "", "China", "", "Qingdao Liuting Intl", "", "36.26611", "120.37444");
		airports.add(airport);

		airport = new Airport("SHP", "Qinhuangdao", "", "China", "", "Qinhuangdao Shanhaiguan", "", "39.968056", "119.731111");
		airports.add(airport);

		airport = new Airport("NDG", "Qiqihar", "", "China", "", "Qiqihar", "", "47.239628", "123.918131");
		airports.add(airport);

		airport = new Airport("XQU", "Qualicum Beach", "BC", "Canada", "", "Qualicum Beach", "", "49.33722", "-124.39389");
		airports.add(airport);

		airport = new Airport("YQC", "Quaqtaq", "QC", "Canada", "", "Quaqtaq", "", "61.04639", "-69.61778");
		airports.add(airport);

		airport = new Airport("YQB", "Quebec", "QC", "Canada", "", "Quebec Jean Lesage Intl", "1", "46.79111", "-71.39333");
		airports.add(airport);

		airport = new Airport("ZQN", "Queenstown", "", "New Zealand", "", "Queenstown", "", "-45.02111", "168.73917");
		airports.add(airport);

		airport = new Airport("XQP", "Quepos", "", "Costa Rica", "", "Quepos", "", "9.44306", "-84.12972");
		airports.add(airport);

		airport = new Airport("QRO", "Queretaro", "", "Mexico", "", "Queretaro Intercontinental", "", "20.61729", "-100.18566");
		airports.add(airport);

		airport = new Airport("YQZ", "Quesnel", "BC", "Canada", "", "Quesnel", "", "53.02611", "-122.51028");
		airports.add(airport);

		airport = new Airport("UET", "Quetta", "", "Pakistan", "", "Quetta", "", "30.251369", "66.937764");
		airports.add(airport);

		airport = new Airport("UIB", "Quibdo", "", "Colombia", "", "El Carano", "", "5.690758", "-76.641181");
		airports.add(airport);

		airport = new Airport("UIP", "Quimper", "", "France", "", "Quimper - Cornouaille", "", "47.975", "-4.16778");
		airports.add(airport);

		airport = new Airport("UIN", "Quincy", "IL", "US", "", "Quincy Regional / Baldwin Field", "", "39.94302", "-91.19446");
		airports.add(airport);

		airport = new Airport("KWN", "Quinhagak", "AK", "US", "", "Quinhagak", "", "59.75509", "-161.84537");
		airports.add(airport);

		// Index 363 is the last of the 20 "Q" rows. Decimal values between -1 and 0, such as
		// "-0.14114" here, keep the leading zero after the minus sign, so the sign shows as the
		// first character even though the integer part is zero.
		airport = new Airport("UIO", "Quito", "", "Ecuador", "", "Mariscal Sucre Intl", "", "-0.14114", "-78.48821");
		airports.add(airport);

		// Index 364 begins the "R" group, which follows the 20 "Q" rows at indexes 344 to 363.
		airport = new Airport("RBA", "Rabat", "", "Morocco", "", "Sale", "", "34.051467", "-6.751519");
		airports.add(airport);

		airport = new Airport("RAB", "Rabaul", "", "Papua New Guinea", "", "Rabaul", "", "-4.340456", "152.379667");
		airports.add(airport);

		airport = new Airport("YGL", "Radisson", "QC", "Canada", "", "La Grande Riviere", "", "53.62528", "-77.70417");
		airports.add(airport);

		airport = new Airport("RFP", "Raiatea Is.", "", "French Polynesia", "", "Uturoa", "", "-16.722861", "-151.465856");
		airports.add(airport);

		airport = new Airport("YOP", "Rainbow Lake", "AB", "Canada", "", "Rainbow Lake", "", "58.49139", "-119.40833");
		airports.add(airport);

		airport = new Airport("RPR", "Raipur", "", "India", "", "Swami Vivekananda", "", "21.180406", "81.738753");
		airports.add(airport);

		airport = new Airport("RAJ", "Rajkot", "", "India", "", "Rajkot", "", "22.309542", "70.779867");
		airports.add(airport);

		airport = new Airport("RDU", "Raleigh Durham", "NC", "US", "", "Raleigh-Durham Intl", "1", "35.87764", "-78.78747");
		airports.add(airport);

		airport = new Airport("RMP", "Rampart", "AK", "US", "", "Rampart", "", "65.5079", "-150.14083");
		airports.add(airport);

		airport = new Airport("RMS", "Ramstein", "", "Germany", "", "Ramstein Air Base", "", "49.44392", "7.60226");
		airports.add(airport);

		airport = new Airport("IXR", "Ranchi", "", "India", "", "Birsa Munda Airport", "", "23.31425", "85.321675");
		airports.add(airport);

		airport = new Airport("HLA", "Randburg", "", "South Africa", "", "Lanseria", "", "-25.938514", "27.926133");
		airports.add(airport);

		airport = new Airport("RGI", "Rangiroa", "", "French Polynesia", "", "Rangiroa", "", "-14.954283", "-147.6608");
		airports.add(airport);

		airport = new Airport("YRT", "Rankin Inlet", "NU", "Canada", "", "Rankin Inlet", "", "62.81139", "-92.11583");
		airports.add(airport);

		airport = new Airport("RAP", "Rapid City", "SD", "US", "", "Rapid City Regional", "1", "44.04533", "-103.05736");
		airports.add(airport);

		airport = new Airport("RKT", "Ras al-Khaimah", "", "UAE", "", "Ras Al Khaimah Intl", "", "25.61361", "55.93889");
		airports.add(airport);

		airport = new Airport("RAS", "Rasht", "", "Iran", "", "Rasht", "", "37.325431", "49.605708");
		airports.add(airport);

		airport = new Airport("REC", "Recife", "", "Brazil", "", "Guararapes Gilberto Freyre Intl", "", "-8.12649", "-34.92359");
		airports.add(airport);

		airport = new Airport("YQF", "Red Deer", "AB", "Canada", "", "Red Deer Regional", "", "52.18222", "-113.89444");
		airports.add(airport);

		airport = new Airport("RDB", "Red Dog Mine", "AK", "US", "", "Red Dog", "", "68.032222", "-162.899167");
		airports.add(airport);

		airport = new Airport("YRL", "Red Lake", "ON", "Canada", "", "Red Lake", "", "51.06694", "-93.79306");
		airports.add(airport);

		airport = new Airport("YRS", "Red Sucker Lake", "MB", "Canada", "", "Red Sucker Lake", "", "54.1675", "-93.5575");
		airports.add(airport);

		airport = new Airport("RDD", "Redding", "CA", "US", "", "Redding Municipal", "", "40.509", "-122.29339");
		airports.add(airport);

		airport = new Airport("RDM", "Redmond", "OR", "US", "", "Roberts Field", "1", "44.25406", "-121.14997");
		airports.add(airport);

		airport = new Airport("REG", "Reggio Calabria", "", "Italy", "", "Reggio Calabria", "", "38.071206", "15.651556");
		airports.add(airport);

		airport = new Airport("YQR", "Regina", "SK", "Canada", "", "Regina Intl", "1", "50.43194", "-104.66583");
		airports.add(airport);

		airport = new Airport("RNS", "Rennes", "", "France", "", "Rennes - St Jacques", "", "48.07194", "-1.73222");
		airports.add(airport);

		airport = new Airport("RNO", "Reno", "NV", "US", "", "Reno/Tahoe Intl", "1", "39.49911", "-119.76811");
		airports.add(airport);

		airport = new Airport("YUT", "Repulse Bay", "NU", "Canada", "", "Repulse Bay", "", "66.52139", "-86.22472");
		airports.add(airport);

		airport = new Airport("YRB", "Resolute", "NU", "Canada", "", "Resolute Bay", "", "74.71694", "-94.96944");
		airports.add(airport);

		airport = new Airport("REU", "Reus", "", "Spain", "", "Reus", "", "41.1475", "1.16722");
		airports.add(airport);

		// Indexes 395 and 396 share "Reykjavik", "Iceland" and an empty marker. The fifth labels
		// "Keflavik" and "Domestic", the codes, the longer names and the decimal strings are the
		// only fields that differ.
		airport = new Airport("KEF", "Reykjavik", "", "Iceland", "Keflavik", "Keflavik", "", "63.985", "-22.60556");
		airports.add(airport);

		airport = new Airport("RKV", "Reykjavik", "", "Iceland", "Domestic", "Reykjavik", "", "64.13", "-21.94056");
		airports.add(airport);

		airport = new Airport("REX", "Reynosa", "", "Mexico", "", "Gen Lucio Blanco Intl", "", "26.00889", "-98.22833");
		airports.add(airport);

		airport = new Airport("RHI", "Rhinelander", "WI", "US", "", "Rhinelander-Oneida County", "", "45.6309", "-89.46663");
		airports.add(airport);

		airport = new Airport("RHO", "Rhodes", "", "Greece", "", "Rhodes Intl", "", "36.40542", "28.08619");
		airports.add(airport);

		airport = new Airport("RIC", "Richmond", "VA", "US", "", "Richmond Intl", "1", "37.50517", "-77.31967");
		airports.add(airport);

		airport = new Airport("RIX", "Riga", "", "Latvia", "", "Riga Intl", "", "56.92361", "23.97111");
		airports.add(airport);

		airport = new Airport("YRG", "Rigolet", "NF", "Canada", "", "Rigolet", "", "54.179722", "-58.4575");
		airports.add(airport);

		airport = new Airport("RJK", "Rijeka", "", "Croatia", "", "Rijeka", "", "45.21694", "14.57028");
		airports.add(airport);

		airport = new Airport("RMI", "Rimini", "", "Italy", "", "Federico Fellini", "", "44.01944", "12.60944");
		airports.add(airport);

		airport = new Airport("RBR", "Rio Branco", "", "Brazil", "", "Presidente Medici", "", "-9.869158", "-67.894072");
		airports.add(airport);

		// Indexes 406 and 407 are both "Rio De Janeiro", "Brazil", with no region, label or
		// marker. Only the code, the longer name and the decimal strings differ between them.
		airport = new Airport("GIG", "Rio De Janeiro", "", "Brazil", "", "Galeao Antonio Carlos Jobim", "", "-22.8089", "-43.24365");
		airports.add(airport);

		airport = new Airport("SDU", "Rio De Janeiro", "", "Brazil", "", "Aeroporto Santos Dumont", "", "-22.910461", "-43.163133");
		airports.add(airport);

		airport = new Airport("RGL", "Rio Gallegos", "", "Argentina", "", "Norberto Fernandez", "", "-51.608875", "-69.312636");
		airports.add(airport);

		// Indexes 409 and 410 are both "Rio Grande" with identical longer names, one in
		// "Argentina" and one in "Brazil". The pair of place name and longer name is not unique
		// here; the country is what separates the two.
		airport = new Airport("RGA", "Rio Grande", "", "Argentina", "", "Rio Grande", "", "-53.777667", "-67.749389");
		airports.add(airport);

		airport = new Airport("RIG", "Rio Grande", "", "Brazil", "", "Rio Grande", "", "-32.082617", "-52.166542");
		airports.add(airport);

		airport = new Airport("RIW", "Riverton", "WY", "US", "", "Riverton Regional", "", "43.06424", "-108.45984");
		airports.add(airport);

		airport = new Airport("RUH", "Riyadh", "", "Saudi Arabia", "", "King Khaled Intl", "", "24.95764", "46.69877");
		airports.add(airport);

		airport = new Airport("RIY", "Riyan", "", "Yemen", "", "Riyan", "", "14.662639", "49.375028");
		airports.add(airport);

		airport = new Airport("ROA", "Roanoke", "VA", "US", "", "Roanoke Regional / Woodrum Field", "1", "37.32547", "-79.97542");
		airports.add(airport);

		airport = new Airport("RTB", "Roatan", "", "Honduras", "", "Roatan", "", "16.31681", "-86.52268");
		airports.add(airport);

		airport = new Airport("YRJ", "Roberval", "QC", "Canada", "", "Roberval", "", "48.52", "-72.26612");
		airports.add(airport);

		airport = new Airport("RCE", "Roche Harbor", "WA", "US", "", "Roche Harbor Seaplane", "", "48.60806", "-123.15972");
		airports.add(airport);

		// Indexes 418 and 419 are both "Rochester" in the "US". The regions "MN" and "NY" split
		// them, and only the second row carries the marker.
		airport = new Airport("RST", "Rochester", "MN", "US", "", "Rochester Intl", "", "43.90828", "-92.50003");
		airports.add(airport);

		airport = new Airport("ROC", "Rochester", "NY", "US", "", "Greater Rochester Intl", "1", "43.11886", "-77.67239");
		airports.add(airport);

		airport = new Airport("RSD", "Rock Sound", "", "Bahamas", "", "Eleutheria Isl", "", "24.8917", "-76.177739");
		airports.add(airport);

		airport = new Airport("RKS", "Rock Springs", "WY", "US", "", "Rock Springs-Sweetwater County", "", "41.59422", "-109.06519");
		airports.add(airport);

		airport = new Airport("ROK", "Rockhampton", "", "Australia", "", "Rockhampton", "", "-23.38167", "150.475");
		airports.add(airport);

		airport = new Airport("RKD", "Rockland", "ME", "US", "", "Knox County Regional", "", "44.06007", "-69.09926");
		airports.add(airport);

		airport = new Airport("RDZ", "Rodez", "", "France", "", "Rodez - Marcillac", "", "44.40778", "2.48278");
		airports.add(airport);

		airport = new Airport("RRG", "Rodrigues", "", "Mauritius", "", "Duval", "", "-19.7575", "63.36083");
		airports.add(airport);

		airport = new Airport("RVK", "Roervik", "", "Norway", "", "Ryumsjoen Airport", "", "64.883", "11.233");
		airports.add(airport);

		airport = new Airport("RUN", "Roland Garros", "", "France", "", "Sainte-Marie", "", "-20.8871", "55.510308");
		airports.add(airport);

		airport = new Airport("RMA", "Roma", "", "Australia", "", "Roma", "", "-26.545", "148.774722");
		airports.add(airport);

		airport = new Airport("CIA", "Rome", "", "Italy", "", "Rome Ciampino", "", "41.79944", "12.59722");
		airports.add(airport);

		// Index 430. Of the two "Rome" rows at 429 and 430, only this one has the "1" marker and
		// neither has a fifth label. The longer names "Rome Ciampino" and "Fiumicino" are
		// therefore the readable difference between them.
		airport = new Airport("FCO", "Rome", "", "Italy", "", "Fiumicino", "1", "41.80447", "12.2508");
		airports.add(airport);

		airport = new Airport("RNB", "Ronneby", "", "Sweden", "", "Kallinge Airport", "", "56.266667", "15.265");
		airports.add(airport);

		airport = new Airport("RRS", "Roros", "", "Norway", "", "Roros", "", "62.578411", "11.342347");
		airports.add(airport);

		// Indexes 433 and 434 share "Rosario" across two countries: the first has region "WA" and
		// country "US", the second an empty region and "Argentina".
		airport = new Airport("RSJ", "Rosario", "WA", "US", "", "Rosario Seaplane Base", "", "48.63333", "-122.85");
		airports.add(airport);

		airport = new Airport("ROS", "Rosario", "", "Argentina", "", "Rosario", "", "-32.903611", "-60.785");
		airports.add(airport);

		airport = new Airport("RET", "Rost", "", "Norway", "", "Stolport", "", "67.483", "12.083");
		airports.add(airport);

		airport = new Airport("ROV", "Rostov", "", "Russia", "", "Rostov", "", "47.258208", "39.818089");
		airports.add(airport);

		airport = new Airport("ROW", "Roswell", "NM", "US", "", "Roswell Intl Air Center", "", "33.30156", "-104.53056");
		airports.add(airport);

		airport = new Airport("ROP", "Rota", "", "Northern Mariana Is", "", "Rota Intl", "", "14.17431", "145.24254");
		airports.add(airport);

		airport = new Airport("ROT", "Rotorua", "", "New Zealand", "", "Rotorua Intl", "", "-38.10917", "176.31722");
		airports.add(airport);

		airport = new Airport("RTM", "Rotterdam", "", "Netherlands", "", "Rotterdam - Hague", "", "51.95694", "4.43722");
		airports.add(airport);

		airport = new Airport("RTA", "Rotuma", "", "Fiji", "", "Rotuma", "", "-12.4825", "177.07111");
		airports.add(airport);

		airport = new Airport("ZRJ", "Round Lake", "ON", "Canada", "", "Round Lake", "", "52.94361", "-91.31277");
		airports.add(airport);

		airport = new Airport("YUY", "Rouyn-Noranda", "QC", "Canada", "", "Rouyn Noranda", "", "48.20611", "-78.83556");
		airports.add(airport);

		airport = new Airport("RVN", "Rovaniemi", "", "Finland", "", "Rovaniemi", "", "66.56167", "25.83083");
		airports.add(airport);

		airport = new Airport("RXS", "Roxas", "", "Philippines", "", "Roxas", "", "11.59778", "122.75167");
		airports.add(airport);

		airport = new Airport("RAO", "Rubieirao Preto", "", "Brazil", "", "Leite Lopes", "", "-21.134167", "-47.774189");
		airports.add(airport);

		airport = new Airport("RBY", "Ruby", "AK", "US", "", "Ruby", "", "64.72722", "-155.46989");
		airports.add(airport);

		airport = new Airport("RBQ", "Rurrenabaque", "", "Bolivia", "", "Rurrenabaque", "", "-14.4275", "-67.49806");
		airports.add(airport);

		airport = new Airport("RSH", "Russian Mission", "AK", "US", "", "Russian Mission", "", "61.77489", "-161.3194");
		airports.add(airport);

		airport = new Airport("RUT", "Rutland", "VT", "US", "", "Rutland / Southern Vermont Regional", "", "43.52991", "-72.94961");
		airports.add(airport);

		airport = new Airport("RYG", "Rygge", "", "Norway", "", "Moss - Rygge", "", "59.37889", "10.78556");
		airports.add(airport);

		airport = new Airport("RZE", "Rzeszow", "", "Poland", "", "Rzeszow - Jasionka", "", "50.11", "22.01889");
		airports.add(airport);

		// Index 453 begins the "S" group after the R rows at indexes 364 to 452, which is 89
		// entries. The S group runs to index 701, 249 rows in all, the largest of the letter
		// groups in this list.
		airport = new Airport("SCN", "Saarbrucken", "", "Germany", "", "Saarbrucken", "", "49.214553", "7.109508");
		airports.add(airport);

		// Index 454. The country string "Caribbean Netherlands" is shared with the Saint Eustatius
		// row at index 462, so grouping by country places the two together.
		airport = new Airport("SAB", "Saba", "", "Caribbean Netherlands", "", "J. Yrausquin", "", "17.65", "-63.21668");
		airports.add(airport);

		airport = new Airport("SEB", "Sabha", "", "Libya", "", "Sebha", "", "26.986964", "14.472525");
		airports.add(airport);

		airport = new Airport("ZPB", "Sachigo Lake", "ON", "Canada", "", "Sachicho Lake", "", "53.89056", "-92.19527");
		airports.add(airport);

		airport = new Airport("YSY", "Sachs Harbour", "NT", "Canada", "", "Sachs Harbour", "", "71.99389", "-125.2425");
		airports.add(airport);

		airport = new Airport("SMF", "Sacramento", "CA", "US", "", "Sacramento Intl", "1", "38.69542", "-121.59078");
		airports.add(airport);

		airport = new Airport("HSG", "Saga", "", "Japan", "", "Saga Japan", "", "33.149722", "130.302222");
		airports.add(airport);

		airport = new Airport("MBS", "Saginaw", "MI", "US", "", "Saginaw / MBS Intl", "", "43.53292", "-84.07964");
		airports.add(airport);

		airport = new Airport("YAY", "Saint Anthony", "NF", "Canada", "", "St Anthony", "", "51.39194", "-56.08306");
		airports.add(airport);

		airport = new Airport("EUX", "Saint Eustatius", "", "Caribbean Netherlands", "", "F D Roosevelt", "", "17.496492", "-62.979439");
		airports.add(airport);

		airport = new Airport("JER", "Saint Helier", "", "Jersey", "", "Jersey", "", "49.20806", "-2.19528");
		airports.add(airport);

		airport = new Airport("YSJ", "Saint John", "NB", "Canada", "", "Saint John", "", "45.31611", "-65.89028");
		airports.add(airport);

		airport = new Airport("SFG", "Saint Martin", "", "French W Indies", "", "Esperance", "", "18.10056", "-63.04889");
		airports.add(airport);

		airport = new Airport("BSL", "Saint-Louis", "", "France", "", "Basel-Mulhouse-Freiburg", "", "47.59", "7.529167");
		airports.add(airport);

		airport = new Airport("ZSE", "Saint-Pierre", "", "France", "", "Pierrefonds", "", "-21.320903", "55.424956");
		airports.add(airport);

		airport = new Airport("SPN", "Saipan", "", "Northern Mariana Is", "", "Francisco C Ada Saipan Intl", "", "15.119", "145.72936");
		airports.add(airport);

		airport = new Airport("XYX", "Sala", "", "Sweden", "", "Sala", "", "45.4706", "19.7058");
		airports.add(airport);

		airport = new Airport("SLL", "Salalah", "", "Oman", "", "Salalah", "", "17.038719", "54.091297");
		airports.add(airport);

		airport = new Airport("SLY", "Salekhard", "", "Russia", "", "Salekhard", "", "66.590753", "66.611042");
		airports.add(airport);

		airport = new Airport("SLE", "Salem", "OR", "US", "", "McNary Fld", "", "44.90952", "-123.0025");
		airports.add(airport);

		airport = new Airport("SLN", "Salina", "KS", "US", "", "Salina Municipal", "", "38.79097", "-97.65217");
		airports.add(airport);

		// Index 474. The longer names abbreviate the same word in different ways, "Rgnl" here and
		// "Regional" on many other rows. A substring search for "Regional" does not find this row.
		airport = new Airport("SBY", "Salisbury", "MD", "US", "", "Salisbury-Ocean-City / Wicomico Rgnl", "", "38.34053", "-75.51029");
		airports.add(airport);

		airport = new Airport("YZG", "Salluit", "QC", "Canada", "", "Sallut", "", "62.17889", "-75.66751");
		airports.add(airport);

		airport = new Airport("SMN", "Salmon", "ID", "US", "", "Lemhi County", "", "45.12378", "-113.88133");
		airports.add(airport);

		airport = new Airport("SLC", "Salt Lake City", "UT", "US", "", "Salt Lake City Intl", "1", "40.78839", "-111.97777");
		airports.add(airport);

		airport = new Airport("SLA", "Salta", "", "Argentina", "", "General Belgrano", "", "-24.84444", "-65.47861");
		airports.add(airport);

		airport = new Airport("SLW", "Saltillo", "", "Mexico", "", "Plan De Guadalupe Intl", "", "25.5495", "-100.92867");
		airports.add(airport);

		airport = new Airport("SSA", "Salvador", "", "Brazil", "", "Deputado Luis Eduardo Magalhaes", "", "-12.91099", "-38.33104");
		airports.add(airport);

		airport = new Airport("SZG", "Salzburg", "", "Austria", "", "Salzburg", "", "47.79444", "13.00333");
		airports.add(airport);

		airport = new Airport("AZS", "Samana", "", "Dominican Republic", "", "Samana El Catey Intl", "", "19.27", "-69.7375");
		airports.add(airport);

		airport = new Airport("KUF", "Samara", "", "Russia", "", "Samara", "", "53.504858", "50.164336");
		airports.add(airport);

		airport = new Airport("SKD", "Samarkand", "", "Uzbekistan", "", "Samarkand", "", "39.700547", "66.983828");
		airports.add(airport);

		airport = new Airport("SKT", "Sambrial", "", "Pakistan", "", "Sialkot", "", "32.535556", "74.363889");
		airports.add(airport);

		airport = new Airport("SMI", "Samos", "", "Greece", "", "Samos", "", "37.69", "26.91167");
		airports.add(airport);

		airport = new Airport("SZF", "Samsun", "", "Turkey", "", "Samsun-Carsamba", "", "41.26556", "36.54861");
		airports.add(airport);

		airport = new Airport("ADZ", "San Andres", "", "Colombia", "", "Gustavo R Pinilla Intl", "", "12.58361", "-81.71111");
		airports.add(airport);

		airport = new Airport("SJT", "San Angelo", "TX", "US", "", "San Angelo Regional / Mathis Field", "1", "31.35775", "-100.49631");
		airports.add(airport);

		airport = new Airport("SAT", "San Antonio", "TX", "US", "", "San Antonio Intl", "1", "29.53369", "-98.46978");
		airports.add(airport);

		airport = new Airport("SAN", "San Diego", "CA", "US", "", "San Diego Intl", "1", "32.73356", "-117.18967");
		airports.add(airport);

		airport = new Airport("SFO", "San Francisco", "CA", "US", "", "San Francisco Intl", "1", "37.61897", "-122.37489");
		airports.add(airport);

		// Indexes 493 to 495 all use "San Jose": one with "CA", "US" and the marker, and two with
		// "Costa Rica", an empty region and no marker. Index 496 follows with the longer place
		// name "San Jose del Cabo", which an exact match on "San Jose" skips but a prefix match
		// includes, giving four rows instead of three.
		airport = new Airport("SJC", "San Jose", "CA", "US", "", "San Jose Intl", "1", "37.36267", "-121.92911");
		airports.add(airport);

		airport = new Airport("SJO", "San Jose", "", "Costa Rica", "", "Juan Santamaria Intl", "", "9.99386", "-84.20881");
		airports.add(airport);

		airport = new Airport("SYQ", "San Jose", "", "Costa Rica", "", "Tobias Bolanos Intl", "", "9.957053", "-84.139797");
		airports.add(airport);

		airport = new Airport("SJD", "San Jose del Cabo", "", "Mexico", "", "Los Cabos Intl", "1", "23.15185", "-109.72104");
		airports.add(airport);

		// Indexes 497 to 499 are the "San Juan" rows. The first two use region "PR" with country
		// "US"; the first has a fifth label ("Isla Grande"), and the second has the marker. The
		// third row is "Argentina" with an empty region.
		airport = new Airport("SIG", "San Juan", "PR", "US", "Isla Grande", "Fernando Luis Ribas Dominicci", "", "18.45682", "-66.09813");
		airports.add(airport);

		airport = new Airport("SJU", "San Juan", "PR", "US", "", "Luis Munoz Marin Intl", "1", "18.43942", "-66.00183");
		airports.add(airport);

		airport = new Airport("UAQ", "San Juan", "", "Argentina", "", "San Juan", "", "-31.571472", "-68.418194");
		airports.add(airport);

		airport = new Airport("SBP", "San Luis Obispo", "CA", "US", "", "San Luis County Regional", "", "35.23727", "-120.6426");
		airports.add(airport);

		airport = new Airport("SLP", "San Luis Potosi", "", "Mexico", "", "Ponciano Arriaga Intl", "", "22.2543", "-100.93081");
		airports.add(airport);

		airport = new Airport("SPR", "San Pedro", "", "Belize", "", "Ambregris Caye", "", "17.91389", "-87.97111");
		airports.add(airport);

		airport = new Airport("SAP", "San Pedro Sula", "", "Honduras", "", "La Mesa Intl", "", "15.45264", "-87.92356");
		airports.add(airport);

		airport = new Airport("SAL", "San Salvador", "", "El Salvador", "", "El Salvador Intl", "", "13.44095", "-89.05573");
		airports.add(airport);

		airport = new Airport("EAS", "San Sebastian", "", "Spain", "", "San Sebastian", "", "43.356519", "-1.790611");
		airports.add(airport);

		airport = new Airport("SAH", "Sana'a", "", "Yemen", "", "Sana'a Intl", "", "15.476258", "44.219739");
		airports.add(airport);

		airport = new Airport("SDP", "Sand Point", "AK", "US", "", "Sand Point", "", "55.31369", "-160.52142");
		airports.add(airport);

		airport = new Airport("SDK", "Sandakan", "", "Malaysia", "", "Sandakan", "", "5.900897", "118.059486");
		airports.add(airport);

		airport = new Airport("SDN", "Sandane", "", "Norway", "", "Sandane", "", "61.767", "6.217");
		airports.add(airport);

		airport = new Airport("TRF", "Sandefjord", "", "Norway", "", "Sandefjord Torp", "", "59.18667", "10.25861");
		airports.add(airport);

		airport = new Airport("SSJ", "Sandnessjoen", "", "Norway", "", "Sandnessjoen Stokka", "", "65.956828", "12.468944");
		airports.add(airport);

		airport = new Airport("YZP", "Sandspit", "BC", "Canada", "", "Sandspit", "", "53.25433", "-131.81383");
		airports.add(airport);

		airport = new Airport("ZSJ", "Sandy Lake", "ON", "Canada", "", "Sandy Lake", "", "53.06472", "-93.34722");
		airports.add(airport);

		airport = new Airport("KSR", "Sandy River", "AK", "US", "", "Sandy River", "", "56.23333", "-160.23306");
		airports.add(airport);

		// Index 515. The place name "Sanford" and the fifth label "Orlando Sanford" differ, so a
		// search for "Orlando" finds this row only if it looks at the fifth or sixth argument as
		// well as the second.
		airport = new Airport("SFB", "Sanford", "FL", "US", "Orlando Sanford", "Orlando Sanford Intl", "1", "28.7767", "-81.23552");
		airports.add(airport);

		airport = new Airport("YSK", "Sanikiluaq", "NU", "Canada", "", "Sanikiluaq", "", "56.53778", "-79.24694");
		airports.add(airport);

		airport = new Airport("SBA", "Santa Barbara", "CA", "US", "", "Santa Barbara Municipal", "1", "34.42619", "-119.8415");
		airports.add(airport);

		airport = new Airport("SNU", "Santa Clara", "", "Cuba", "", "Abel Santamaria", "", "22.49219", "-79.94361");
		airports.add(airport);

		airport = new Airport("SRZ", "Santa Cruz", "", "Bolivia", "", "El Trompillo", "", "-17.811581", "-63.171481");
		airports.add(airport);

		airport = new Airport("SPC", "Santa Cruz de La Palma", "", "Spain", "", "La Palma", "", "28.62639", "-17.75556");
		airports.add(airport);

		airport = new Airport("VVI", "Santa Cruz de la Sierra", "", "Bolivia", "", "Viru Viru Intl", "", "-17.64476", "-63.13536");
		airports.add(airport);

		airport = new Airport("SAF", "Santa Fe", "NM", "US", "", "Santa Fe Municipal", "", "35.61711", "-106.08942");
		airports.add(airport);

		// Indexes 523 and 524 are both "Santa Maria": one with "CA" and "US", the other with an
		// empty region and "Brazil". Neither carries the marker.
		airport = new Airport("SMX", "Santa Maria", "CA", "US", "", "Santa Maria / G Allan Hancock Field", "", "34.89892", "-120.45744");
		airports.add(airport);

		airport = new Airport("RIA", "Santa Maria", "", "Brazil", "", "Santa Maria", "", "-29.711358", "-53.688153");
		airports.add(airport);

		airport = new Airport("SMR", "Santa Marta", "", "Colombia", "", "Simon Bolivar Intl", "", "11.11944", "-74.23056");
		airports.add(airport);

		airport = new Airport("STS", "Santa Rosa", "CA", "US", "", "Charles Schulz / Sonoma County", "", "38.50899", "-122.81288");
		airports.add(airport);

		airport = new Airport("SDR", "Santander", "", "Spain", "", "Santander", "", "43.42694", "-3.82");
		airports.add(airport);

		airport = new Airport("STM", "Santarem", "", "Brazil", "", "Santarem", "", "-2.425", "-54.78668");
		airports.add(airport);

		// Indexes 529 to 532 all start with "Santiago": two exact "Santiago" rows, in "Chile" and
		// in "Dominican Republic", followed by "Santiago de Compostela" and "Santiago de Cuba". An
		// exact match on "Santiago" returns two rows; a prefix match returns four.
		airport = new Airport("SCL", "Santiago", "", "Chile", "", "Arturo Merino Benitez Intl", "", "-33.39297", "-70.7858");
		airports.add(airport);

		airport = new Airport("STI", "Santiago", "", "Dominican Republic", "", "Cibao Intl", "", "19.40609", "-70.60469");
		airports.add(airport);

		airport = new Airport("SCQ", "Santiago de Compostela", "", "Spain", "", "Santiago de Compostela", "", "42.89639", "-8.41528");
		airports.add(airport);

		airport = new Airport("SCU", "Santiago de Cuba", "", "Cuba", "", "Antonio Maceo", "", "19.97013", "-75.83588");
		airports.add(airport);

		// Indexes 533 and 534 are both "Santo Domingo", one in "Dominican Republic" and one in
		// "Venezuela", both with an empty region and no marker, so only the country and the code
		// separate them.
		airport = new Airport("SDQ", "Santo Domingo", "", "Dominican Republic", "", "Las Americas Intl", "", "18.42966", "-69.66893");
		airports.add(airport);

		airport = new Airport("STD", "Santo Domingo", "", "Venezuela", "", "Mayor Buenaventura Vivas Intl*", "", "7.565111", "-72.035125");
		airports.add(airport);

		// Index 535. The parentheses in the longer name are plain characters inside a Java string
		// literal and become part of the value exactly as written.
		airport = new Airport("JTR", "Santorini", "", "Greece", "", "Santorini (Thira)", "", "36.39917", "25.47933");
		airports.add(airport);

		airport = new Airport("SYX", "Sanya", "", "China", "", "Sanya Phoenix", "", "18.3029", "109.41227");
		airports.add(airport);

		airport = new Airport("SFL", "Sao Filipe", "", "Cape Verde", "", "Sao Filipe", "", "14.883", "-24.48");
		airports.add(airport);

		airport = new Airport("SJP", "Sao Jose Do Rio", "", "Brazil", "", "Sao Jose Do Rio Preto", "", "-20.816567", "-49.406511");
		airports.add(airport);

		airport = new Airport("SJK", "Sao Jose Dos", "", "Brazil", "", "Sao Jose Dos Campos", "", "-23.229172", "-45.861508");
		airports.add(airport);

		airport = new Airport("SLZ", "Sao Luis", "", "Brazil", "", "Marechal Cunha Machado", "", "-2.585361", "-44.234139");
		airports.add(airport);

		airport = new Airport("CGH", "Sao Paulo", "", "Brazil", "", "Aeroporto De Congonhas", "", "-23.626692", "-46.655375");
		airports.add(airport);

		airport = new Airport("GRU", "Sao Paulo", "", "Brazil", "", "Guarulhos", "", "-23.43208", "-46.46951");
		airports.add(airport);

		airport = new Airport("VXE", "Sao Vicente", "", "Cape Verde", "", "Sao Vicente", "", "16.8331", "-25.0569");
		airports.add(airport);

		// Index 544. The ampersand in the country string is an ordinary character in a Java
		// literal and is stored as part of the value exactly as written.
		airport = new Airport("SJJ", "Sarajevo", "", "Bosnia & Herzegovina", "", "Sarajevo", "", "43.824583", "18.331467");
		airports.add(airport);

		airport = new Airport("SLK", "Saranac Lake", "NY", "US", "", "Adirondack Regional", "", "44.38531", "-74.20619");
		airports.add(airport);

		airport = new Airport("SRQ", "Sarasota", "FL", "US", "", "Sarasota-Bradenton Intl", "1", "27.39544", "-82.55439");
		airports.add(airport);

		airport = new Airport("RTW", "Saratov", "", "Russia", "", "Saratov Tsentralny", "", "51.565", "46.046667");
		airports.add(airport);

		airport = new Airport("YZR", "Sarnia", "ON", "Canada", "", "Chris Hadfield", "", "42.99944", "-82.30889");
		airports.add(airport);

		airport = new Airport("YXE", "Saskatoon", "SK", "Canada", "", "Saskatoon J G Diefenbaker Intl", "1", "52.17083", "-106.69972");
		airports.add(airport);

		// Indexes 550 and 551 share "Sault Ste Marie" but are in different countries: "US" with
		// "MI" and "Canada" with "ON". Only the Canadian row carries the marker.
		airport = new Airport("CIU", "Sault Ste Marie", "MI", "US", "", "Chippewa County Intl", "", "46.25075", "-84.47239");
		airports.add(airport);

		airport = new Airport("YAM", "Sault Ste Marie", "ON", "Canada", "", "Sault Ste Marie", "1", "46.485", "-84.50944");
		airports.add(airport);

		airport = new Airport("SAV", "Savannah", "GA", "US", "", "Savannah Intl", "1", "32.12758", "-81.20214");
		airports.add(airport);

		airport = new Airport("ZVK", "Savannakhet", "", "Laos", "", "Savannakhet", "", "16.556594", "104.759531");
		airports.add(airport);

		airport = new Airport("SVA", "Savoonga", "AK", "US", "", "Savoonga", "", "63.68639", "-170.49264");
		airports.add(airport);

		airport = new Airport("SVU", "Savusavu", "", "Fiji", "", "Savusavu", "", "-16.80278", "179.34056");
		airports.add(airport);

		airport = new Airport("SCM", "Scammon Bay", "AK", "US", "", "Scammon Bay", "", "61.84454", "-165.57375");
		airports.add(airport);

		// Index 557. The fifth and sixth arguments are both "Crown Point", while the place name is
		// "Scarborough". Here the label repeats the longer name rather than the place name.
		airport = new Airport("TAB", "Scarborough", "", "Trinidad Tobago", "Crown Point", "Crown Point", "", "11.14966", "-60.83219");
		airports.add(airport);

		airport = new Airport("YKL", "Schefferville", "QC", "Canada", "", "Schefferville", "", "54.80528", "-66.80528");
		airports.add(airport);

		airport = new Airport("BFF", "Scottsbluff", "NE", "US", "", "Western Nebraska / Wm B Heilig Fld", "", "41.87403", "-103.59564");
		airports.add(airport);

		// Indexes 560 to 562 are the three "Seattle" rows. Only the last has the "1" marker and
		// only the middle one has a fifth label ("Lake Union"), so each of those two filters picks
		// out a different single row from the group.
		airport = new Airport("BFI", "Seattle", "WA", "US", "", "Boeing Field / King County Intl", "", "47.53", "-122.30197");
		airports.add(airport);

		airport = new Airport("LKE", "Seattle", "WA", "US", "Lake Union", "Lake Union Seaplane", "", "47.6289", "-122.3387");
		airports.add(airport);

		airport = new Airport("SEA", "Seattle", "WA", "US", "", "Seattle Tacoma Intl", "1", "47.44989", "-122.31178");
		airports.add(airport);

		airport = new Airport("YHS", "Sechelt", "BC", "Canada", "", "Sechelt Aerodrome", "", "49.460556", "-123.718");
		airports.add(airport);

		airport = new Airport("WLK", "Selawik", "AK", "US", "", "Selawik", "", "66.60014", "-159.98575");
		airports.add(airport);

		airport = new Airport("SOV", "Seldovia", "AK", "US", "", "Seldovia", "", "59.44244", "-151.70405");
		airports.add(airport);

		airport = new Airport("SRG", "Semarang", "", "Indonesia", "", "Achmad Yani Intl", "", "-6.972728", "110.375364");
		airports.add(airport);

		airport = new Airport("SDJ", "Sendai", "", "Japan", "", "Sendai", "", "38.13972", "140.91694");
		airports.add(airport);

		// Index 568. The fifth label "Inchon" and the longer name "Incheon Intl" spell the shared
		// word differently. Checking whether the longer name contains the label as a substring
		// therefore returns false for this row.
		airport = new Airport("ICN", "Seoul", "", "South Korea", "Inchon", "Incheon Intl", "1", "37.46907", "126.45052");
		airports.add(airport);

		airport = new Airport("YZV", "Sept Iles", "QC", "Canada", "", "Sept Iles", "", "50.22333", "-66.26556");
		airports.add(airport);

		airport = new Airport("QSF", "Setif", "", "Algeria", "", "Ain Arnat", "", "36.181", "5.331");
		airports.add(airport);

		airport = new Airport("SVQ", "Seville", "", "Spain", "", "Seville", "", "37.41806", "-5.89889");
		airports.add(airport);

		airport = new Airport("SFA", "Sfax", "", "Tunisia", "", "Sfax-Thyna Intl", "", "34.71778", "10.69083");
		airports.add(airport);

		airport = new Airport("SHX", "Shageluk", "AK", "US", "", "Shageluk", "", "62.69229", "-159.5692");
		airports.add(airport);

		airport = new Airport("SKK", "Shaktoolik", "AK", "US", "", "Shaktoolik", "", "64.371111", "-161.223889");
		airports.add(airport);

		// Indexes 575 and 576 are the "Shanghai" rows, with no label and no marker. Their longer
		// names, "Pudong" and "Hongqiao", do not contain the place name.
		airport = new Airport("PVG", "Shanghai", "", "China", "", "Pudong", "", "31.14338", "121.80521");
		airports.add(airport);

		airport = new Airport("SHA", "Shanghai", "", "China", "", "Hongqiao", "", "31.197875", "121.336319");
		airports.add(airport);

		airport = new Airport("DIG", "Shangri-La", "", "China", "", "Deqen Shanagri-La", "", "27.793333", "99.677333");
		airports.add(airport);

		airport = new Airport("SNN", "Shannon", "", "Ireland", "", "Shannon", "", "52.70198", "-8.92482");
		airports.add(airport);

		airport = new Airport("SHJ", "Sharjah", "", "UAE", "", "Sharjah Intl", "", "25.328575", "55.51715");
		airports.add(airport);

		airport = new Airport("SSH", "Sharm el-Sheikh", "", "Egypt", "", "Sharm el Sheikh", "", "27.97722", "34.39472");
		airports.add(airport);

		airport = new Airport("SHS", "Shashi", "", "China", "", "Shashi", "", "30.32439", "112.281");
		airports.add(airport);

		airport = new Airport("ZYK", "Shekou", "", "China", "", "Shekou Port", "", "30.7", "114.35");
		airports.add(airport);

		airport = new Airport("SXP", "Sheldon Point", "AK", "US", "", "Sheldon Point", "", "62.52056", "-164.84778");
		airports.add(airport);

		airport = new Airport("SHE", "Shenyang", "", "China", "", "Shenyang Taoxian", "", "41.64", "123.48361");
		airports.add(airport);

		airport = new Airport("SZX", "Shenzhen", "", "China", "", "Huangtian", "", "22.639258", "113.810664");
		airports.add(airport);

		airport = new Airport("SHR", "Sheridan", "WY", "US", "", "Sheridan County", "", "44.76919", "-106.98028");
		airports.add(airport);

		airport = new Airport("LSI", "Shetland Islands", "", "UK", "", "Sumburgh", "", "59.88139", "-1.29389");
		airports.add(airport);

		airport = new Airport("SJW", "Shijiazhuang", "", "China", "", "Zhengding", "", "38.280775", "114.696658");
		airports.add(airport);

		airport = new Airport("SYZ", "Shiraz", "", "Iran", "", "Shiraz Intl", "", "29.539333", "52.589475");
		airports.add(airport);

		airport = new Airport("SHH", "Shishmaref", "AK", "US", "", "Shishmaref", "", "66.24957", "-166.08935");
		airports.add(airport);

		airport = new Airport("FSZ", "Shizuoka", "", "Japan", "", "Shizuoka", "", "34.79611", "138.18944");
		airports.add(airport);

		airport = new Airport("SYO", "Shonai", "", "Japan", "", "Shonai", "", "38.812222", "139.787222");
		airports.add(airport);

		airport = new Airport("SOW", "Show Low", "AZ", "US", "", "Show Low Regional", "", "34.26547", "-110.00567");
		airports.add(airport);

		airport = new Airport("SHV", "Shreveport", "LA", "US", "", "Shreveport Regional", "1", "32.44661", "-93.82561");
		airports.add(airport);

		airport = new Airport("SHG", "Shungnak", "AK", "US", "", "Shungnak", "", "66.88808", "-157.1624");
		airports.add(airport);

		airport = new Airport("CIT", "Shymkent", "", "Kazakhstan", "", "Shymkent", "", "42.364167", "69.478889");
		airports.add(airport);

		airport = new Airport("SBZ", "Sibiu", "", "Romania", "", "Sibiu", "", "45.785597", "24.091342");
		airports.add(airport);

		airport = new Airport("SBW", "Sibu", "", "Malaysia", "", "Sibu", "", "2.264111", "111.982778");
		airports.add(airport);

		airport = new Airport("DGT", "Sibulan", "", "Philippines", "", "Dumaguete", "", "9.333714", "123.300472");
		airports.add(airport);

		airport = new Airport("SDY", "Sidney", "MT", "US", "", "Sidney-Richland Municipal", "", "47.70686", "-104.19256");
		airports.add(airport);

		airport = new Airport("REP", "Siem Reap", "", "Cambodia", "", "Siem Reap Cambodia", "", "13.410667", "103.812839");
		airports.add(airport);

		airport = new Airport("IXS", "Silchar", "", "India", "", "Silchar", "", "24.912928", "92.978742");
		airports.add(airport);

		airport = new Airport("SVC", "Silver City", "NM", "US", "", "Grant County", "", "32.63655", "-108.15639");
		airports.add(airport);

		airport = new Airport("SYM", "Simao", "", "China", "", "Simao", "", "22.7933", "100.959");
		airports.add(airport);

		airport = new Airport("SIF", "Simara", "", "Nepal", "", "Simara", "", "27.159456", "84.980122");
		airports.add(airport);

		airport = new Airport("SIP", "Simferopol", "", "Ukraine", "", "Simferopol Intl", "", "45.05222", "33.97528");
		airports.add(airport);

		airport = new Airport("PKU", "Simpang Tiga", "", "Indonesia", "", "Sultan Syarif Kasim Ii Intl", "", "0.461169", "101.444642");
		airports.add(airport);

		// Index 608. The place name and the country are the same text, "Singapore", and the row
		// has the marker. The two values are still passed as separate arguments.
		airport = new Airport("SIN", "Singapore", "", "Singapore", "", "Singapore Changi Intl", "1", "1.35019", "103.99443");
		airports.add(airport);

		airport = new Airport("OPS", "Sinop", "", "Brazil", "", "Pres Figueiredo", "", "-11.885", "-55.58611");
		airports.add(airport);

		airport = new Airport("SUX", "Sioux City", "IA", "US", "", "Sioux Gateway", "", "42.4026", "-96.38437");
		airports.add(airport);

		airport = new Airport("FSD", "Sioux Falls", "SD", "US", "", "Sioux Falls Regional", "1", "43.58201", "-96.74191");
		airports.add(airport);

		airport = new Airport("YXL", "Sioux Lookout", "ON", "Canada", "", "Sioux Lookout", "1", "50.11389", "-91.90528");
		airports.add(airport);

		airport = new Airport("SIT", "Sitka", "AK", "US", "", "Sitka Rocky Gutierrez", "", "57.04714", "-135.36161");
		airports.add(airport);

		airport = new Airport("VAS", "Sivas", "", "Turkey", "", "Sivas", "", "39.76667", "37.01667");
		airports.add(airport);

		airport = new Airport("SGY", "Skagway", "AK", "US", "", "Skagway", "", "59.46006", "-135.31566");
		airports.add(airport);

		airport = new Airport("SFT", "Skelleftea", "", "Sweden", "", "Skelleftea", "", "64.624772", "21.076892");
		airports.add(airport);

		airport = new Airport("JSI", "Skiathos", "", "Greece", "", "Skiathos", "", "39.1775", "23.50368");
		airports.add(airport);

		airport = new Airport("SKP", "Skopje", "", "Macedonia", "", "Skopje", "", "41.96111", "21.62694");
		airports.add(airport);

		airport = new Airport("YYD", "Smithers", "BC", "Canada", "", "Smithers", "", "54.82472", "-127.18278");
		airports.add(airport);

		airport = new Airport("YFJ", "Snare Lake", "NT", "Canada", "", "Snare Lake", "", "64.19056", "-114.075554");
		airports.add(airport);

		airport = new Airport("SOO", "Soderhamn", "", "Sweden", "", "Soderhamn", "", "61.2698", "17.0906");
		airports.add(airport);

		airport = new Airport("SOF", "Sofia", "", "Bulgaria", "", "Sofia Airport", "", "42.695", "23.40833");
		airports.add(airport);

		airport = new Airport("HMB", "Sohag", "", "Egypt", "", "Sohag International", "", "26.339919", "31.739331");
		airports.add(airport);

		// Index 624. The place name "Sokol" and the longer name "Magadan" share no text, so a
		// search on either string finds this row only through the field that holds it.
		airport = new Airport("GDX", "Sokol", "", "Russia", "", "Magadan", "", "59.910989", "150.720439");
		airports.add(airport);

		airport = new Airport("SOC", "Solo City", "", "Indonesia", "", "Adi Sumarmo Intl", "", "-7.516089", "110.756892");
		airports.add(airport);

		airport = new Airport("SFJ", "Sondrestromfjord", "", "Greenland", "", "Sondrestromfjordapt", "", "67.016969", "-50.689325");
		airports.add(airport);

		airport = new Airport("HDY", "Songkhla", "", "Thailand", "", "Hat Yai Intl", "", "6.933206", "100.392975");
		airports.add(airport);

		airport = new Airport("JZH", "Songpan", "", "China", "", "Jiuzhai Huanglong", "", "32.854167", "103.685278");
		airports.add(airport);

		airport = new Airport("TEN", "Songtao", "", "China", "", "Tongren Fenghaung", "", "27.883333", "109.308889");
		airports.add(airport);

		airport = new Airport("SOJ", "Sorkjosen", "", "Norway", "", "Sorkjosen", "", "69.786839", "20.959444");
		airports.add(airport);

		airport = new Airport("SOQ", "Sorong", "", "Indonesia", "", "Jefman", "", "-0.926358", "131.121194");
		airports.add(airport);

		airport = new Airport("FAE", "Sorvagur", "", "Faroe Islands", "", "Vagar", "", "62.06361", "-7.27722");
		airports.add(airport);

		airport = new Airport("SBN", "South Bend", "IN", "US", "", "South Bend Regional", "1", "41.70822", "-86.31733");
		airports.add(airport);

		airport = new Airport("BIM", "South Bimini", "", "Bahamas", "", "South Bimini", "", "25.69988", "-79.26466");
		airports.add(airport);

		airport = new Airport("WSN", "South Naknek", "AK", "US", "", "South Naknek No 2", "", "58.70343", "-157.0083");
		airports.add(airport);

		airport = new Airport("TRW", "South Tarawa", "", "Kiribati", "", "Bonriki Intl", "", "1.38167", "173.14694");
		airports.add(airport);

		airport = new Airport("SOU", "Southampton", "", "UK", "", "Southampton", "", "50.95028", "-1.35667");
		airports.add(airport);

		airport = new Airport("SZA", "Soyo", "", "Angola", "", "Soyo", "", "-6.141086", "12.371764");
		airports.add(airport);

		airport = new Airport("SPU", "Split", "", "Croatia", "", "Split", "", "43.53889", "16.29806");
		airports.add(airport);

		airport = new Airport("GEG", "Spokane", "WA", "US", "", "Spokane Intl", "1", "47.61986", "-117.53383");
		airports.add(airport);

		// Indexes 641 and 642 are "Springfield" and "Springfield-Branson", and both carry the
		// marker. An exact match on "Springfield" returns only the first row; a prefix match
		// returns both.
		airport = new Airport("SPI", "Springfield", "IL", "US", "", "Abraham Lincoln / Capital", "1", "39.84421", "-89.67809");
		airports.add(airport);

		airport = new Airport("SGF", "Springfield-Branson", "MO", "US", "", "Springfield-Branson National", "1", "37.24567", "-93.38864");
		airports.add(airport);

		airport = new Airport("SXR", "Srinagar", "", "India", "", "Srinagar Intl Airport", "", "33.987139", "74.77425");
		airports.add(airport);

		airport = new Airport("YIF", "St Augustin", "QC", "Canada", "", "St Augustin", "", "51.21167", "-58.65833");
		airports.add(airport);

		airport = new Airport("STC", "St Cloud", "MN", "US", "", "St Cloud Regional", "", "45.54656", "-94.05989");
		airports.add(airport);

		airport = new Airport("EBU", "St Etienne", "", "France", "", "St Etienne / Boutheon", "", "45.54056", "4.29639");
		airports.add(airport);

		// Indexes 647 to 649 are the three "St George" rows. The first two are "AK" and "UT" in
		// "US"; the third is "Bermuda" with an empty region and the marker. The country is needed
		// to separate the third row, and the region to separate the first two.
		airport = new Airport("STG", "St George", "AK", "US", "", "St George", "", "56.577222", "-169.663611");
		airports.add(airport);

		airport = new Airport("SGU", "St George", "UT", "US", "", "St George Municipal", "", "37.09058", "-113.59306");
		airports.add(airport);

		airport = new Airport("BDA", "St George", "", "Bermuda", "", "Bermuda Intl", "1", "32.36404", "-64.6787");
		airports.add(airport);

		airport = new Airport("YSG", "St Georges", "QC", "Canada", "", "St Georges", "", "46.09639", "-70.71472");
		airports.add(airport);

		airport = new Airport("SBH", "St Jean", "", "French W Indies", "", "St Barthelemy", "", "17.90444", "-62.84389");
		airports.add(airport);

		// Indexes 652 and 653 share "St Johns". The first has "NF", "Canada" and the marker; the
		// second has "Antigua", an empty region and no marker.
		airport = new Airport("YYT", "St Johns", "NF", "Canada", "", "St Johns Intl", "1", "47.61861", "-52.75194");
		airports.add(airport);

		airport = new Airport("ANU", "St Johns", "", "Antigua", "", "V C Bird Intl", "", "17.13675", "-61.79267");
		airports.add(airport);

		airport = new Airport("SKB", "St Kitts", "", "Kitts and Nevis", "", "Robert L Bradshaw", "", "17.31119", "-62.71867");
		airports.add(airport);

		airport = new Airport("SXM", "St Maarten", "", "Sint Maarten", "", "Princess Juliana Intl", "", "18.04095", "-63.1089");
		airports.add(airport);

		airport = new Airport("DNR", "St Malo", "", "France", "", "Dinard / St Malo", "", "48.58778", "-2.08");
		airports.add(airport);

		airport = new Airport("KSM", "St Mary's", "AK", "US", "", "St Mary's", "", "62.06083", "-163.30183");
		airports.add(airport);

		airport = new Airport("SMK", "St Michael", "AK", "US", "", "St Michael", "", "63.49006", "-162.11039");
		airports.add(airport);

		airport = new Airport("SNP", "St Paul Island", "AK", "US", "", "St Paul Island", "", "57.16733", "-170.22044");
		airports.add(airport);

		airport = new Airport("LED", "St Petersburg", "", "Russia", "", "Pulkovo", "", "59.80028", "30.2625");
		airports.add(airport);

		airport = new Airport("FSP", "St Pierre", "", "St Pierre Miquelon", "", "St Pierre", "", "46.76266", "-56.17553");
		airports.add(airport);

		airport = new Airport("YST", "St Theresa Pt", "MB", "Canada", "", "St Theresa Pt", "", "53.84556", "-94.85222");
		airports.add(airport);

		// Index 663. This place name uses "St." with a period, while the rows around it use "St"
		// without one. Under String.compareTo the period (code 46) sorts after the space (code 32)
		// at the third character, so this row's place after "St Theresa Pt" agrees with that
		// ordering.
		airport = new Airport("STL", "St. Louis", "MO", "US", "", "Lambert / St Louis Intl", "1", "38.7487", "-90.37003");
		airports.add(airport);

		airport = new Airport("SCE", "State College", "PA", "US", "", "University Park", "", "40.84928", "-77.84869");
		airports.add(airport);

		// Index 665. This place name is 32 characters long and contains two slashes, while many
		// place names are much shorter. Code that lays out names in a fixed width has to handle
		// lengths of this size.
		airport = new Airport("SHD", "Staunton/Waynesboro/Harrisonburg", "VA", "US", "", "Shenandoah Valley Regional", "", "38.26383", "-78.89644");
		airports.add(airport);

		airport = new Airport("SVG", "Stavanger", "", "Norway", "", "Stavanger", "", "58.87667", "5.63778");
		airports.add(airport);

		airport = new Airport("GLO", "Staverton", "", "UK", "", "Gloucestershire", "", "51.89417", "-2.16722");
		airports.add(airport);

		airport = new Airport("STW", "Stavropol", "", "Russia", "", "Shpakovskoye", "", "45.109164", "42.112778");
		airports.add(airport);

		airport = new Airport("WBB", "Stebbins", "AK", "US", "", "Stebbins", "", "63.51597", "-162.27799");
		airports.add(airport);

		airport = new Airport("YJT", "Stephenville", "NF", "Canada", "", "Stephenville", "", "48.54417", "-58.55");
		airports.add(airport);

		airport = new Airport("SVS", "Stevens Village", "AK", "US", "", "Stevens Village", "", "66.01706", "-149.05437");
		airports.add(airport);

		// Indexes 672 to 674 are the three "Stockholm" rows. Only the last has a fifth label,
		// "Skavsta", and none carries the marker, so the label is the only optional field that
		// marks one of them out.
		airport = new Airport("ARN", "Stockholm", "", "Sweden", "", "Arlanda", "", "59.65194", "17.91861");
		airports.add(airport);

		airport = new Airport("BMA", "Stockholm", "", "Sweden", "", "Bromma", "", "59.35437", "17.94165");
		airports.add(airport);

		airport = new Airport("NYO", "Stockholm", "", "Sweden", "Skavsta", "Stockholm - Skavsta", "", "58.78861", "16.91222");
		airports.add(airport);

		airport = new Airport("SCK", "Stockton", "CA", "US", "", "Stockton Metropolitan", "", "37.89417", "-121.23831");
		airports.add(airport);

		airport = new Airport("SKN", "Stokmarknes", "", "Norway", "", "Skagen", "", "68.579", "15.033");
		airports.add(airport);

		airport = new Airport("SRV", "Stony River", "AK", "US", "", "Stony River 2", "", "61.78975", "-156.5885");
		airports.add(airport);

		airport = new Airport("SYY", "Stornoway", "", "UK", "", "Stornoway", "", "58.21556", "-6.33111");
		airports.add(airport);

		airport = new Airport("SXB", "Strasbourg", "", "France", "", "Entzheim", "", "48.538319", "7.628233");
		airports.add(airport);

		airport = new Airport("STR", "Stuttgart", "", "Germany", "", "Stuttgart", "", "48.68988", "9.22196");
		airports.add(airport);

		airport = new Airport("SRE", "Sucre", "", "Bolivia", "", "Juana Azurduy De Padilla", "", "-19.007083", "-65.288747");
		airports.add(airport);

		airport = new Airport("YSB", "Sudbury", "ON", "Canada", "", "Sudbury", "1", "46.625", "-80.79889");
		airports.add(airport);

		airport = new Airport("FKS", "Sukagawa", "", "Japan", "", "Fukushima Intl", "", "37.227431", "140.430678");
		airports.add(airport);

		airport = new Airport("ISU", "Sulaimaniyah", "", "Iraq", "", "Sulaimaniyah International", "", "35.5608", "45.314717");
		airports.add(airport);

		airport = new Airport("YTG", "Sullivan Bay", "BC", "Canada", "", "Sullivan Bay Water Aerodrome", "", "50.88333", "-126.83333");
		airports.add(airport);

		airport = new Airport("SUN", "Sun Valley", "ID", "US", "", "Friedman Memorial", "1", "43.50378", "-114.29555");
		airports.add(airport);

		airport = new Airport("SDL", "Sundsvall", "", "Sweden", "", "Sundsvall Harnosand Airport", "", "62.528125", "17.443928");
		airports.add(airport);

		airport = new Airport("MCY", "Sunshine Coast", "", "Australia", "", "Sunshine Coast", "", "-26.60333", "153.09167");
		airports.add(airport);

		airport = new Airport("SUB", "Surabaya", "", "Indonesia", "", "Juanda Intl", "", "-7.37972", "112.78694");
		airports.add(airport);

		airport = new Airport("URT", "Surat Thani", "", "Thailand", "", "Surat Thani", "", "9.132603", "99.135586");
		airports.add(airport);

		airport = new Airport("SGC", "Surgut", "", "Russia", "", "Surgut", "", "61.343333", "73.403333");
		airports.add(airport);

		airport = new Airport("SUG", "Surigao", "", "Philippines", "", "Surigao", "", "9.757567", "125.479328");
		airports.add(airport);

		airport = new Airport("SUV", "Suva", "", "Fiji", "", "Nausori Intl", "", "-18.04333", "178.55917");
		airports.add(airport);

		airport = new Airport("SZV", "Suzhou", "", "China", "", "Suzhou", "", "31.2631", "120.401");
		airports.add(airport);

		airport = new Airport("EVG", "Sveg", "", "Sweden", "", "Sveg", "", "62.047811", "14.42295");
		airports.add(airport);

		airport = new Airport("SVJ", "Svolvaer", "", "Norway", "", "Helle Airport", "", "68.245", "14.668");
		airports.add(airport);

		// Indexes 697 and 698 are both "Sydney" and both carry the marker. The first has "NS" and
		// "Canada", the second an empty region and "Australia", so a filter on the marker alone
		// keeps both rows.
		airport = new Airport("YQY", "Sydney", "NS", "Canada", "", "Sydney", "1", "46.16139", "-60.04778");
		airports.add(airport);

		airport = new Airport("SYD", "Sydney", "", "Australia", "", "Sydney Intl", "1", "-33.94611", "151.17722");
		airports.add(airport);

		airport = new Airport("SCW", "Syktyvkar", "", "Russia", "", "Syktyvkar", "", "61.64705", "50.84505");
		airports.add(airport);

		airport = new Airport("SYR", "Syracuse", "NY", "US", "", "Syracuse Hancock Intl", "1", "43.11119", "-76.10631");
		airports.add(airport);

		airport = new Airport("SZZ", "Szczecin", "", "Poland", "", "Szczecin - Goleniow", "", "53.58472", "14.90222");
		airports.add(airport);

		// Index 702 begins the "T" group, which runs to index 854, 153 rows in all.
		airport = new Airport("TCP", "Taba", "", "Egypt", "", "Taba International", "", "29.58778", "34.77806");
		airports.add(airport);

		airport = new Airport("TBZ", "Tabriz", "", "Iran", "", "Tabriz Intl", "", "38.133889", "46.235");
		airports.add(airport);

		airport = new Airport("TBG", "Tabubil", "", "Papua New Guinea", "", "Tabubil", "", "-5.277833", "141.226");
		airports.add(airport);

		airport = new Airport("TUU", "Tabuk", "", "Saudi Arabia", "", "Tabuk", "", "28.365417", "36.618889");
		airports.add(airport);

		airport = new Airport("ESM", "Tachina", "", "Ecuador", "", "General Rivadeneira", "", "0.978519", "-79.62665");
		airports.add(airport);

		airport = new Airport("TAC", "Tacloban", "", "Philippines", "", "Daniel Z Romualdez", "", "11.227628", "125.027758");
		airports.add(airport);

		airport = new Airport("TCQ", "Tacna", "", "Peru", "", "Col Carlos Ciriani Santa Rosa", "", "-18.053333", "-70.275833");
		airports.add(airport);

		airport = new Airport("TAE", "Taegu", "", "South Korea", "", "Taegu Aero", "", "35.894108", "128.658856");
		airports.add(airport);

		airport = new Airport("TAG", "Tagbilaran", "", "Philippines", "", "Tagbilaran", "", "9.664081", "123.853247");
		airports.add(airport);

		airport = new Airport("RMQ", "Taichung", "", "Taiwan", "", "Taichung", "", "24.26472", "120.62056");
		airports.add(airport);

		airport = new Airport("TIF", "Taif", "", "Saudi Arabia", "", "Taif", "", "21.483417", "40.544333");
		airports.add(airport);

		airport = new Airport("MFM", "Taipa", "", "Macau", "", "Macau Intl", "", "22.149556", "113.591558");
		airports.add(airport);

		// Indexes 714 and 715 are both "Taipei" in "Taiwan", with no label or marker. Their longer
		// names, "Chiang Kai Shek Intl" and "Sungshan", are the readable difference.
		airport = new Airport("TPE", "Taipei", "", "Taiwan", "", "Chiang Kai Shek Intl", "", "25.07773", "121.23282");
		airports.add(airport);

		airport = new Airport("TSA", "Taipei", "", "Taiwan", "", "Sungshan", "", "25.069444", "121.551667");
		airports.add(airport);

		airport = new Airport("HRB", "Taiping", "", "China", "", "Harbin", "", "45.623403", "126.250328");
		airports.add(airport);

		airport = new Airport("TYN", "Taiyuan", "", "China", "", "Wusu", "", "37.746897", "112.628428");
		airports.add(airport);

		airport = new Airport("HYN", "Taizhou", "", "China", "", "Taizhou Luqiao", "", "28.562222", "121.428611");
		airports.add(airport);

		airport = new Airport("MAQ", "Tak", "", "Thailand", "", "Mae Sot Aero", "", "16.699856", "98.545056");
		airports.add(airport);

		airport = new Airport("TAK", "Takamatsu", "", "Japan", "", "Takamatsu", "", "34.214167", "134.015556");
		airports.add(airport);

		airport = new Airport("TKD", "Takoradi", "", "Ghana", "", "Takoradi", "", "4.896056", "-1.774756");
		airports.add(airport);

		// Indexes 722 and 723 share the place name "Takotna" and the region "AK". They have
		// different codes and different longer names, "Takotna" and "Tatalina Lrrs".
		airport = new Airport("TCT", "Takotna", "AK", "US", "", "Takotna", "", "62.9927", "-156.06819");
		airports.add(airport);

		airport = new Airport("TLJ", "Takotna", "AK", "US", "", "Tatalina Lrrs", "", "62.89437", "-155.97653");
		airports.add(airport);

		airport = new Airport("TLH", "Tallahassee", "FL", "US", "", "Tallahassee Regional", "1", "30.39653", "-84.35033");
		airports.add(airport);

		airport = new Airport("TLL", "Tallinn", "", "Estonia", "", "Tallinn Lennart Meri", "", "59.41639", "24.79917");
		airports.add(airport);

		airport = new Airport("YYH", "Taloyoak", "NU", "Canada", "", "Taloyoak", "", "69.54667", "-93.57667");
		airports.add(airport);

		airport = new Airport("TML", "Tamale", "", "Ghana", "", "Tamale", "", "9.557192", "-0.863214");
		airports.add(airport);

		airport = new Airport("TNO", "Tamarindo", "", "Costa Rica", "", "Tamarindo", "", "10.31667", "-85.81667");
		airports.add(airport);

		airport = new Airport("TMU", "Tambor", "", "Costa Rica", "", "Tambor", "", "9.73333", "-85.01667");
		airports.add(airport);

		airport = new Airport("TPA", "Tampa", "FL", "US", "", "Tampa Intl", "1", "27.97547", "-82.53325");
		airports.add(airport);

		airport = new Airport("TMP", "Tampere", "", "Finland", "", "Tampere - Pirkkala", "", "61.41528", "23.58778");
		airports.add(airport);

		airport = new Airport("TAM", "Tampico", "", "Mexico", "", "Francisco Javier Mina Intl", "", "22.29645", "-97.86593");
		airports.add(airport);

		airport = new Airport("TMW", "Tamworth", "", "Australia", "", "Tamworth", "", "-31.083889", "150.846667");
		airports.add(airport);

		airport = new Airport("TAL", "Tanana", "AK", "US", "", "Ralph M Calhoun Memorial", "", "65.1744", "-152.10939");
		airports.add(airport);

		airport = new Airport("TNE", "Tanegashima", "", "Japan", "", "Tanegashima", "", "30.546667", "130.950278");
		airports.add(airport);

		airport = new Airport("TNG", "Tangier", "", "Morocco", "", "Tangier Ibn Batouta", "", "35.72694", "-5.91694");
		airports.add(airport);

		airport = new Airport("TVS", "Tangshan", "", "China", "", "Tangshan Sannuhe", "", "39.72528", "117.99333");
		airports.add(airport);

		airport = new Airport("TJQ", "Tanjung Pandan", "", "Indonesia", "", "Buluh Tumbang", "", "-2.745556", "107.754722");
		airports.add(airport);

		airport = new Airport("BEJ", "Tanjung Redeb", "", "Indonesia", "", "Kalimarau", "", "2.1555", "117.43226");
		airports.add(airport);

		airport = new Airport("TAH", "Tanna", "", "Vanuatu", "", "Tanna", "", "-19.455103", "169.223928");
		airports.add(airport);

		airport = new Airport("TAP", "Tapachula", "", "Mexico", "", "Tapachula Intl", "", "14.79444", "-92.37");
		airports.add(airport);

		airport = new Airport("TRK", "Tarakan", "", "Indonesia", "", "Juwata Airport", "", "3.326694", "117.565569");
		airports.add(airport);

		airport = new Airport("TPP", "Tarapoto", "", "Peru", "", "Cdte.Guillermo D Castillo Par.", "", "-6.508742", "-76.373247");
		airports.add(airport);

		airport = new Airport("TRO", "Taree", "", "Australia", "", "Taree", "", "-31.888611", "152.513889");
		airports.add(airport);

		airport = new Airport("TGM", "Targu Mures", "", "Romania", "", "Targu Mures", "", "46.46778", "24.4125");
		airports.add(airport);

		airport = new Airport("TJA", "Tarija", "", "Bolivia", "", "Capt Oriel Lea Plaza", "", "-21.555736", "-64.701325");
		airports.add(airport);

		airport = new Airport("TAS", "Tashkent", "", "Uzbekistan", "", "Tashkent", "", "41.25786", "69.28119");
		airports.add(airport);

		airport = new Airport("AGM", "Tasiilaq", "", "Greenland", "", "Tasiilaq", "", "65.6", "-37.683");
		airports.add(airport);

		airport = new Airport("YTQ", "Tasiujuaq", "QC", "Canada", "", "Tasiujuaq", "", "58.6675", "-69.95667");
		airports.add(airport);

		airport = new Airport("TUO", "Taupo", "", "New Zealand", "", "Taupo", "", "-38.73972", "176.08444");
		airports.add(airport);

		airport = new Airport("TRG", "Tauranga", "", "New Zealand", "", "Tauranga", "", "-37.67194", "176.19611");
		airports.add(airport);

		// Index 752. The ninth decimal string here is negative, while the Nadi and Savusavu rows
		// of the same country have positive values above 177. The sign of that value cannot be
		// inferred from the country string.
		airport = new Airport("TVU", "Taveuni", "", "Fiji", "", "Matei", "", "-16.69056", "-179.87694");
		airports.add(airport);

		airport = new Airport("TWU", "Tawau", "", "Malaysia", "", "Tawau", "", "4.313369", "118.121953");
		airports.add(airport);

		airport = new Airport("TBS", "Tbilisi", "", "Georgia", "", "Tbilisi Intl", "", "41.66917", "44.954722");
		airports.add(airport);

		airport = new Airport("TGU", "Tegucigalpa", "", "Honduras", "", "Toncontin Intl", "", "14.06088", "-87.2172");
		airports.add(airport);

		airport = new Airport("IKA", "Tehran", "", "Iran", "", "Imam Khomeini Intl ", "", "35.41611", "51.15222");
		airports.add(airport);

		// Indexes 756 and 757 are the two "Tehran" rows. Only this second one has a fifth label,
		// "Mehrabad", and neither carries the marker.
		airport = new Airport("THR", "Tehran", "", "Iran", "Mehrabad", "Mehrabad Intl", "", "35.68917", "51.31361");
		airports.add(airport);

		// Indexes 758 and 759 are the "Tel Aviv" rows, each with its own fifth label ("Dov" and
		// "Ben Gurion"). For the second row the label equals the longer name; for the first it is
		// part of it.
		airport = new Airport("SDV", "Tel Aviv", "", "Israel", "Dov", "Sde Dov", "", "32.114661", "34.782239");
		airports.add(airport);

		airport = new Airport("TLV", "Tel Aviv", "", "Israel", "Ben Gurion", "Ben Gurion", "", "32.01139", "34.88667");
		airports.add(airport);

		airport = new Airport("TLA", "Teller", "AK", "US", "", "Teller", "", "65.24038", "-166.33934");
		airports.add(airport);

		airport = new Airport("TEX", "Telluride", "CO", "US", "", "Telluride Regional", "", "37.95376", "-107.90848");
		airports.add(airport);

		airport = new Airport("ZCO", "Temuco", "", "Chile", "", "Maquehue", "", "-38.766819", "-72.637097");
		airports.add(airport);

		airport = new Airport("TKE", "Tenakee Springs", "AK", "US", "", "Tenakee Seaplane Base", "", "57.779722", "-135.218333");
		airports.add(airport);

		// Indexes 764 and 765 share the place name "Tenerife" and the country "Spain". Their fifth
		// labels "(North)" and "(South)" include the parentheses, so joining the place name, a
		// space and the label gives "Tenerife (North)" with no further punctuation needed.
		airport = new Airport("TFN", "Tenerife", "", "Spain", "(North)", "Tenerife North", "", "28.482653", "-16.341536");
		airports.add(airport);

		airport = new Airport("TFS", "Tenerife", "", "Spain", "(South)", "Tenerife South", "", "28.04444", "-16.5725");
		airports.add(airport);

		airport = new Airport("TCZ", "Tengchong", "", "China", "", "Tengchong Tuofeng", "", "24.991389", "98.495833");
		airports.add(airport);

		airport = new Airport("TPQ", "Tepic", "", "Mexico", "", "Nervo Intl", "", "21.41945", "-104.84258");
		airports.add(airport);

		// Index 768. This is the second row with "Azores" as its region. With Ponta Delgada at
		// index 272, these are the only "Portugal" rows in the list with a non-empty third
		// argument; the Porto and Porto Santo rows leave it empty.
		airport = new Airport("TER", "Terceira", "Azores", "Portugal", "", "Lajes", "", "38.756668", "-27.094168");
		airports.add(airport);

		airport = new Airport("THE", "Teresina", "", "Brazil", "", "Teresina", "", "-5.059942", "-42.823478");
		airports.add(airport);

		airport = new Airport("TTE", "Ternate", "", "Indonesia", "", "Babullah", "", "0.83141", "127.381");
		airports.add(airport);

		airport = new Airport("YXT", "Terrace", "BC", "Canada", "", "Terrace", "", "54.46851", "-128.57622");
		airports.add(airport);

		airport = new Airport("TET", "Tete", "", "Mozambique", "", "Matundo", "", "-16.104817", "33.640181");
		airports.add(airport);

		airport = new Airport("ZTB", "Tete-a-la-Baleine", "QC", "Canada", "", "Tete-a-la-Baleine", "", "50.674444", "-59.383611");
		airports.add(airport);

		airport = new Airport("YGB", "Texada", "BC", "Canada", "", "Texada Gillies Bay", "", "49.69417", "-124.51778");
		airports.add(airport);

		airport = new Airport("TXK", "Texarkana", "AR", "US", "", "Texarkana Regional / Webb Field", "", "33.45372", "-93.99103");
		airports.add(airport);

		airport = new Airport("YQD", "The Pas", "MB", "Canada", "", "The Pas", "", "53.97139", "-101.09111");
		airports.add(airport);

		airport = new Airport("SKG", "Thessaloniki", "", "Greece", "", "Thessaloniki Macedonia", "", "40.51972", "22.97083");
		airports.add(airport);

		airport = new Airport("TVF", "Thief River Falls", "MN", "US", "", "Thief River Falls Regional", "", "48.06567", "-96.185");
		airports.add(airport);

		airport = new Airport("TRV", "Thiruvananthapur", "", "India", "", "Trivandrum Intl", "", "8.482122", "76.920114");
		airports.add(airport);

		airport = new Airport("YTH", "Thompson", "MB", "Canada", "", "Thompson", "", "55.80111", "-97.86417");
		airports.add(airport);

		airport = new Airport("KTB", "Thorne Bay", "AK", "US", "", "Thorne Bay Seaplane Base", "", "55.688056", "-132.536667");
		airports.add(airport);

		airport = new Airport("YQT", "Thunder Bay", "ON", "Canada", "", "Thunder Bay", "1", "48.37194", "-89.32389");
		airports.add(airport);

		airport = new Airport("TSN", "Tianjin", "", "China", "", "Binhai", "", "39.124353", "117.346183");
		airports.add(airport);

		// Index 784. The fifth label "Tech Dev Area" also appears in parentheses inside the longer
		// name, while the previous row, with the same place name "Tianjin", has no label at all.
		airport = new Airport("XTA", "Tianjin", "", "China", "Tech Dev Area", "Tianjin (Tech Dev Area)", "", "39.1422", "117.177");
		airports.add(airport);

		airport = new Airport("TIJ", "Tijuana", "", "Mexico", "", "Abelardo L Rodriguez Intl", "", "32.54106", "-116.97016");
		airports.add(airport);

		airport = new Airport("TIU", "Timaru", "", "New Zealand", "", "Richard Pearse ", "", "-44.30278", "171.22528");
		airports.add(airport);

		airport = new Airport("TSR", "Timisoara", "", "Romania", "", "Traian Vuia Intl", "", "45.81", "21.33806");
		airports.add(airport);

		airport = new Airport("YTS", "Timmins", "ON", "Canada", "", "Timmins", "", "48.56972", "-81.37667");
		airports.add(airport);

		airport = new Airport("TNC", "Tin City", "AK", "US", "", "Tin City Lrrs", "", "65.56311", "-167.92166");
		airports.add(airport);

		airport = new Airport("TIQ", "Tinian", "", "Northern Mariana Is", "", "Tinian Intl", "", "14.9992", "145.61935");
		airports.add(airport);

		airport = new Airport("TOD", "Tioman Island", "", "Malaysia", "", "Pulau Tioman", "", "2.818183", "104.160019");
		airports.add(airport);

		airport = new Airport("TIA", "Tirana", "", "Albania", "", "Tirana Intl", "", "41.41472", "19.72056");
		airports.add(airport);

		airport = new Airport("TRE", "Tiree Island", "", "UK", "", "Tiree", "", "56.49917", "-6.98583");
		airports.add(airport);

		airport = new Airport("TRZ", "Tiruchirappalli", "", "India", "", "Tiruchirappalli Intl", "", "10.765364", "78.709722");
		airports.add(airport);

		airport = new Airport("TIR", "Tirumala", "", "India", "", "Tirupati", "", "13.632", "79.543283");
		airports.add(airport);

		airport = new Airport("TIV", "Tivat", "", "Montenegro", "", "Tivat", "", "42.40472", "18.72333");
		airports.add(airport);

		airport = new Airport("TOG", "Togiak Village", "AK", "US", "", "Togiak", "", "59.05284", "-160.3969");
		airports.add(airport);

		airport = new Airport("OOK", "Toksook Bay", "AK", "US", "", "Toksook Bay", "", "60.54134", "-165.08718");
		airports.add(airport);

		airport = new Airport("TKN", "Tokushima", "", "Japan", "", "Tokushima", "", "27.836381", "128.881253");
		airports.add(airport);

		airport = new Airport("TKS", "Tokushima", "", "Japan", "", "Tokushima", "", "34.132808", "134.606639");
		airports.add(airport);

		// Indexes 801 to 803 are the three "Tokyo" rows, all with fifth labels ("Haneda",
		// "Narita", "Yokota AFB"). Only the middle one carries the marker.
		airport = new Airport("HND", "Tokyo", "", "Japan", "Haneda", "Tokyo Intl", "", "35.553333", "139.781111");
		airports.add(airport);

		airport = new Airport("NRT", "Tokyo", "", "Japan", "Narita", "Narita Intl", "1", "35.76472", "140.38639");
		airports.add(airport);

		airport = new Airport("OKO", "Tokyo", "", "Japan", "Yokota AFB", "Yokota Air Base", "", "35.74849", "139.34848");
		airports.add(airport);

		airport = new Airport("TOL", "Toledo", "OH", "US", "", "Toledo Express", "", "41.58681", "-83.80783");
		airports.add(airport);

		airport = new Airport("TLC", "Toluca", "", "Mexico", "", "Adolfo Lopez Mateos Intl", "", "19.33707", "-99.56601");
		airports.add(airport);

		airport = new Airport("TOF", "Tomsk", "", "Russia", "", "Bogashevo", "", "56.383333", "85.211667");
		airports.add(airport);

		airport = new Airport("TGO", "Tongliao", "", "China", "", "Tongliao", "", "43.5567", "122.2");
		airports.add(airport);

		// Indexes 808 and 809 are the "Toronto" rows, and both carry the marker. Only the first
		// has a fifth label, which repeats its longer name "City Centre".
		airport = new Airport("YTZ", "Toronto", "ON", "Canada", "City Centre", "City Centre", "1", "43.6275", "-79.39611");
		airports.add(airport);

		airport = new Airport("YYZ", "Toronto", "ON", "Canada", "", "Lester B Pearson Intl", "1", "43.67722", "-79.63056");
		airports.add(airport);

		airport = new Airport("TRC", "Torreon", "", "Mexico", "", "Torreon Intl", "", "25.56828", "-103.41058");
		airports.add(airport);

		airport = new Airport("TTJ", "Tottori", "", "Japan", "", "Tottori", "", "35.530069", "134.166553");
		airports.add(airport);

		airport = new Airport("TLS", "Toulouse", "", "France", "", "Blagnac", "", "43.61667", "1.38333");
		airports.add(airport);

		airport = new Airport("TUF", "Tours", "", "France", "", "Tours Val de Loire", "", "47.43194", "0.72306");
		airports.add(airport);

		airport = new Airport("TSV", "Townsville", "", "Australia", "", "Townsville", "", "-19.25333", "146.765");
		airports.add(airport);

		airport = new Airport("TOY", "Toyama", "", "Japan", "", "Toyama", "", "36.64833", "137.1875");
		airports.add(airport);

		airport = new Airport("TZX", "Trabzon", "", "Turkey", "", "Trabzon", "", "40.9951", "39.7897");
		airports.add(airport);

		airport = new Airport("YZZ", "Trail", "BC", "Canada", "", "Trail", "", "49.055556", "-117.609167");
		airports.add(airport);

		airport = new Airport("TST", "Trang", "", "Thailand", "", "Trang", "", "7.508744", "99.616578");
		airports.add(airport);

		airport = new Airport("TPS", "Trapani", "", "Italy", "", "Trapani Birgi", "", "37.91194", "12.49333");
		airports.add(airport);

		airport = new Airport("TDX", "Trat", "", "Thailand", "", "Trat", "", "12.275269", "102.319917");
		airports.add(airport);

		airport = new Airport("TVC", "Traverse City", "MI", "US", "", "Cherry Capital", "1", "44.74164", "-85.58236");
		airports.add(airport);

		airport = new Airport("TCB", "Treasure Cay", "", "Bahamas", "", "Treasure Cay", "", "26.74534", "-77.39127");
		airports.add(airport);

		airport = new Airport("REL", "Trelew", "", "Argentina", "", "Almirante Zar", "", "-43.2105", "-65.270319");
		airports.add(airport);

		airport = new Airport("TTN", "Trenton", "NJ", "US", "", "Trenton-Mercer", "", "40.27667", "-74.81333");
		airports.add(airport);

		airport = new Airport("TSO", "Tresco", "", "UK", "", "Tresco Heliport", "", "49.94556", "-6.33139");
		airports.add(airport);

		airport = new Airport("TSF", "Treviso", "", "Italy", "", "Treviso", "", "45.65083", "12.19778");
		airports.add(airport);

		// Index 827. The region string "TN/VA" holds two values joined by a slash in one literal,
		// so an exact comparison with either "TN" or "VA" does not match this row.
		airport = new Airport("TRI", "Tri Cities", "TN/VA", "US", "", "Tri-Cities Regional", "1", "36.47522", "-82.40742");
		airports.add(airport);

		airport = new Airport("TRS", "Trieste", "", "Italy", "", "Friuli Venezia Giulia", "", "45.8275", "13.47222");
		airports.add(airport);

		airport = new Airport("TDD", "Trinidad", "", "Bolivia", "", "Jorge Henrich Arauz", "", "-14.818739", "-64.918019");
		airports.add(airport);

		airport = new Airport("TIP", "Tripoli", "", "Libya", "", "Tripoli Intl", "", "32.66944", "13.15667");
		airports.add(airport);

		airport = new Airport("THN", "Trollhattan", "", "Sweden", "", "Trollhattan", "", "58.318056", "12.345");
		airports.add(airport);

		airport = new Airport("TOS", "Tromso", "", "Norway", "", "Tromso", "", "69.68139", "18.91778");
		airports.add(airport);

		airport = new Airport("TRD", "Trondheim", "", "Norway", "", "Trondheim", "", "63.4575", "10.92417");
		airports.add(airport);

		airport = new Airport("TRU", "Trujillo", "", "Peru", "", "Cap Carlos Martinez De Pinill", "", "-8.081411", "-79.108761");
		airports.add(airport);

		airport = new Airport("TSJ", "Tsushima", "", "Japan", "", "Tsushima", "", "34.284889", "129.33055");
		airports.add(airport);

		airport = new Airport("TUS", "Tucson", "AZ", "US", "", "Tucson Intl", "1", "32.11608", "-110.94103");
		airports.add(airport);

		airport = new Airport("TUC", "Tucuman", "", "Argentina", "", "Gen Benjamin Matienzo Intl", "", "-26.84083", "-65.10472");
		airports.add(airport);

		airport = new Airport("YUB", "Tuktoyaktuk", "NT", "Canada", "", "Tuktoyaktuk", "", "69.43333", "-133.02639");
		airports.add(airport);

		airport = new Airport("ZFN", "Tulita", "NT", "Canada", "Ft Norman", "Tulita", "", "64.909722", "-125.5725");
		airports.add(airport);

		airport = new Airport("TUL", "Tulsa", "OK", "US", "", "Tulsa Intl", "1", "36.19839", "-95.88811");
		airports.add(airport);

		airport = new Airport("TLT", "Tuluksak", "AK", "US", "", "Tuluksak", "", "61.09683", "-160.96947");
		airports.add(airport);

		airport = new Airport("UTM", "Tunica", "MS", "US", "", "Tunica Muni", "", "34.683056", "-90.347222");
		airports.add(airport);

		airport = new Airport("TUN", "Tunis", "", "Tunisia", "", "Tunis - Carthage", "", "36.85111", "10.22722");
		airports.add(airport);

		airport = new Airport("WTL", "Tuntutuliak", "AK", "US", "", "Tuntutuliak", "", "60.33535", "-162.66701");
		airports.add(airport);

		airport = new Airport("TNK", "Tununak", "AK", "US", "", "Tununak", "", "60.575556", "-165.271667");
		airports.add(airport);

		airport = new Airport("TXN", "Tunxi", "", "China", "", "Tunxi", "", "29.7333", "118.256");
		airports.add(airport);

		airport = new Airport("TUP", "Tupelo", "MS", "US", "", "Tupelo Regional", "", "34.26811", "-88.76989");
		airports.add(airport);

		airport = new Airport("TRN", "Turin", "", "Italy", "", "Turin Caselle", "", "45.20083", "7.64972");
		airports.add(airport);

		airport = new Airport("TKU", "Turku", "", "Finland", "", "Turku", "", "60.51472", "22.26167");
		airports.add(airport);

		airport = new Airport("TGZ", "Tuxtla Gutierrez", "", "Mexico", "", "Tuxtla Gutierrez", "", "16.76833", "-93.34");
		airports.add(airport);

		airport = new Airport("TWF", "Twin Falls", "ID", "US", "", "Joslin Field / Magic Valley Regional", "", "42.48181", "-114.48775");
		airports.add(airport);

		airport = new Airport("TWA", "Twin Hills", "AK", "US", "", "Twin Hills", "", "59.074444", "-160.275");
		airports.add(airport);

		airport = new Airport("TYR", "Tyler", "TX", "US", "", "Tyler Pounds Regional", "", "32.35414", "-95.40239");
		airports.add(airport);

		airport = new Airport("TJM", "Tyumen", "", "Russia", "", "Roshchino Intl", "", "57.189567", "65.3243");
		airports.add(airport);

		// Index 855 begins the "U" group, which holds 21 rows up to index 875.
		airport = new Airport("UBA", "Uberataba", "", "Brazil", "", "Uberataba", "", "-19.765", "-47.964778");
		airports.add(airport);

		airport = new Airport("UDI", "Uberlandia", "", "Brazil", "", "Uberlandia", "", "-18.882844", "-48.225594");
		airports.add(airport);

		airport = new Airport("UBP", "Ubon Ratchathani", "", "Thailand", "", "Ubon Ratchathani", "", "15.251278", "104.870231");
		airports.add(airport);

		airport = new Airport("UDR", "Udaipur", "", "India", "", "Udaipur", "", "24.61778", "73.89611");
		airports.add(airport);

		airport = new Airport("UTH", "Udon Thani", "", "Thailand", "", "Udon Thani", "", "17.386436", "102.788247");
		airports.add(airport);

		airport = new Airport("UFA", "Ufa", "", "Russia", "", "Ufa Intl", "", "54.5575", "55.87417");
		airports.add(airport);

		airport = new Airport("ULN", "Ulaanbaatar", "", "Mongolia", "", "Buyant-Ukhaa", "", "47.843056", "106.766639");
		airports.add(airport);

		airport = new Airport("HLH", "Ulanhot", "", "China", "", "Ulanhot", "", "46.083", "122.017");
		airports.add(airport);

		airport = new Airport("USN", "Ulsan", "", "South Korea", "", "Ulsan", "", "35.593494", "129.351722");
		airports.add(airport);

		airport = new Airport("UUD", "Ulun-Ude", "", "Russia", "", "Ulun-Ude", "", "51.807919", "107.439175");
		airports.add(airport);

		airport = new Airport("ULV", "Ulyanovsk", "", "Russia", "", "Ulyanovsk Baratayevka", "", "54.268299", "48.2267");
		airports.add(airport);

		airport = new Airport("UME", "Umea", "", "Sweden", "", "Umea", "", "63.791828", "20.282758");
		airports.add(airport);

		airport = new Airport("YUD", "Umiujaq", "QC", "Canada", "", "Umiujaq", "", "56.53611", "-76.51833");
		airports.add(airport);

		airport = new Airport("UNK", "Unalakleet", "AK", "US", "", "Unalakleet", "", "63.88836", "-160.79895");
		airports.add(airport);

		airport = new Airport("DUT", "Unalaska", "AK", "US", "", "Unalaska", "", "53.90014", "-166.5435");
		airports.add(airport);

		airport = new Airport("UTN", "Upington", "", "South Africa", "", "Upington", "", "-28.399097", "21.260239");
		airports.add(airport);

		airport = new Airport("UGC", "Urgench", "", "Uzbekistan", "", "Urgench", "", "41.584272", "60.641708");
		airports.add(airport);

		airport = new Airport("UPN", "Uruapan", "", "Mexico", "", "Uruapan Intl", "", "19.39667", "-102.03917");
		airports.add(airport);

		airport = new Airport("URC", "Urumqi", "", "China", "", "Diwopu", "", "43.907106", "87.474244");
		airports.add(airport);

		airport = new Airport("USH", "Ushuaia", "", "Argentina", "", "Ushuaia Intl Malvine Is", "", "-54.843278", "-68.29575");
		airports.add(airport);

		airport = new Airport("UMD", "Uummannaq", "", "Greenland", "", "Uummannaq Heliport", "", "70.67972", "-52.11722");
		airports.add(airport);

		// Index 876 begins the "V" group, which ends at index 927 with 52 rows.
		airport = new Airport("VAA", "Vaasa", "", "Finland", "", "Vaasa", "", "63.05065", "21.762175");
		airports.add(airport);

		airport = new Airport("BDQ", "Vadodada", "", "India", "", "Vadodada Airport", "", "22.33616", "73.22629");
		airports.add(airport);

		airport = new Airport("VDS", "Vadso", "", "Norway", "", "Vadso", "", "70.065", "29.845");
		airports.add(airport);

		airport = new Airport("YVO", "Val d'Or", "QC", "Canada", "", "Val d Or", "", "48.05333", "-77.78278");
		airports.add(airport);

		airport = new Airport("VDZ", "Valdez", "AK", "US", "", "Valdez Pioneer Field", "", "61.13395", "-146.24834");
		airports.add(airport);

		airport = new Airport("ZAL", "Valdivia", "", "Chile", "", "Pichoy", "", "-39.649956", "-73.086111");
		airports.add(airport);

		airport = new Airport("VLD", "Valdosta", "GA", "US", "", "Valdosta Regional", "", "30.78137", "-83.27622");
		airports.add(airport);

		// Indexes 883 and 884 are both "Valencia", one in "Spain" and one in "Venezuela", both
		// with an empty region and no marker. The country is what separates them.
		airport = new Airport("VLC", "Valencia", "", "Spain", "", "Valencia", "", "39.49", "-0.48167");
		airports.add(airport);

		airport = new Airport("VLN", "Valencia", "", "Venezuela", "", "Arturo Michelena Intl", "", "10.14972", "-67.92833");
		airports.add(airport);

		airport = new Airport("VLL", "Valladolid", "", "Spain", "", "Valladolid", "", "41.70611", "-4.85194");
		airports.add(airport);

		airport = new Airport("VUP", "Valledupar", "", "Colombia", "", "Alfonso Lopez", "", "10.435042", "-73.249506");
		airports.add(airport);

		airport = new Airport("VDE", "Valverde", "", "Spain", "", "Hierro Airport", "", "27.814847", "-17.887056");
		airports.add(airport);

		airport = new Airport("VAN", "Van", "", "Turkey", "", "Van Ferit Melen", "", "38.46833", "43.33222");
		airports.add(airport);

		// Indexes 889 and 890 share "Vancouver", "BC" and "Canada". Only the second carries the
		// marker.
		airport = new Airport("CXH", "Vancouver", "BC", "Canada", "", "Vancouver Harbour Seaplane Base", "", "49.294444", "-123.111389");
		airports.add(airport);

		airport = new Airport("YVR", "Vancouver", "BC", "Canada", "", "Vancouver Intl", "1", "49.19389", "-123.18444");
		airports.add(airport);

		airport = new Airport("VBV", "Vanuabalavu", "", "Fiji", "", "Vanuabalavu", "", "-17.26667", "-178.98333");
		airports.add(airport);

		airport = new Airport("VRA", "Varadero", "", "Cuba", "", "Juan Gualberto Gomez Intl", "", "23.03444", "-81.43528");
		airports.add(airport);

		airport = new Airport("VNS", "Varanasi", "", "India", "", "Varanasi", "", "25.452358", "82.859342");
		airports.add(airport);

		airport = new Airport("VAW", "Vardoe", "", "Norway", "", "Vardoe", "", "70.355392", "31.044889");
		airports.add(airport);

		airport = new Airport("VAR", "Varna", "", "Bulgaria", "", "Varna", "", "43.23194", "27.825");
		airports.add(airport);

		airport = new Airport("VST", "Vasteras", "", "Sweden", "", "Stockholm - Vasteras", "", "59.58944", "16.63361");
		airports.add(airport);

		airport = new Airport("VXO", "Vaxjo", "", "Sweden", "", "Vaxjo", "", "56.929144", "14.727994");
		airports.add(airport);

		airport = new Airport("VEE", "Venetie", "AK", "US", "", "Venetie", "", "67.00867", "-146.36636");
		airports.add(airport);

		airport = new Airport("VCE", "Venice", "", "Italy", "", "Venezia Tessera", "", "45.50514", "12.35188");
		airports.add(airport);

		airport = new Airport("VER", "Veracruz", "", "Mexico", "", "General Heriberto Jara Intl", "", "19.14593", "-96.18727");
		airports.add(airport);

		airport = new Airport("VEL", "Vernal", "UT", "US", "", "Vernal Regional", "", "40.44092", "-109.50992");
		airports.add(airport);

		airport = new Airport("VRN", "Verona", "", "Italy", "", "Verona", "", "45.39639", "10.88806");
		airports.add(airport);

		// Indexes 903 to 906 are the four "Victoria" rows: two in "BC", "Canada", one in "TX",
		// "US", and one in "Seychelles". Only the second Canadian row has the marker, so that
		// filter leaves one row of the four.
		airport = new Airport("YWH", "Victoria", "BC", "Canada", "", "Victoria Inner Harbour", "", "48.42319", "-123.38749");
		airports.add(airport);

		airport = new Airport("YYJ", "Victoria", "BC", "Canada", "", "Victoria Intl", "1", "48.64694", "-123.42583");
		airports.add(airport);

		airport = new Airport("VCT", "Victoria", "TX", "US", "", "Victoria Regional", "", "28.85256", "-96.91849");
		airports.add(airport);

		airport = new Airport("SEZ", "Victoria", "", "Seychelles", "", "Seychelles Intl", "", "-4.674342", "55.521839");
		airports.add(airport);

		airport = new Airport("VIE", "Vienna", "", "Austria", "", "Schwechat", "", "48.11028", "16.56972");
		airports.add(airport);

		airport = new Airport("VTE", "Vientiane", "", "Laos", "", "Wattay Intl", "", "17.988322", "102.563256");
		airports.add(airport);

		airport = new Airport("UVF", "Vieux Fort", "", "Saint Lucia", "Hewanorra", "Hewanorra Intl", "", "13.73319", "-60.9526");
		airports.add(airport);

		airport = new Airport("VGO", "Vigo", "", "Spain", "", "Vigo", "", "42.22917", "-8.6275");
		airports.add(airport);

		airport = new Airport("VGA", "Vijayawada", "", "India", "", "Vijayawada", "", "16.5306", "80.8002");
		airports.add(airport);

		airport = new Airport("VNX", "Vilanculos", "", "Mozambique", "", "Vilanculos", "", "-22.018431", "35.313297");
		airports.add(airport);

		airport = new Airport("VSA", "Villahermosa", "", "Mexico", "", "C P A Carlos Rovirosa Intl", "", "17.997", "-92.81736");
		airports.add(airport);

		airport = new Airport("VVC", "Villavicencio", "", "Colombia", "", "La Vanguardia", "", "4.16778", "-73.61361");
		airports.add(airport);

		airport = new Airport("VNO", "Vilnius", "", "Lithuania", "", "Vilnius", "", "54.63694", "25.28778");
		airports.add(airport);

		airport = new Airport("MVY", "Vineyard Haven", "MA", "US", "", "Marthas Vineyard", "", "41.39303", "-70.61433");
		airports.add(airport);

		airport = new Airport("VII", "Vinh", "", "Vietnam", "", "Vinh", "", "18.736725", "105.670881");
		airports.add(airport);

		airport = new Airport("VCP", "Viracopos", "", "Brazil", "", "Campinas Aeroportos", "", "-23.007383", "-47.134522");
		airports.add(airport);

		airport = new Airport("VIJ", "Virgin Gorda", "", "UK Virgin Is", "", "Virgin Gorda", "", "18.45", "-64.43333");
		airports.add(airport);

		airport = new Airport("VIS", "Visalia", "CA", "US", "", "Visalia Municipal", "", "36.31867", "-119.39289");
		airports.add(airport);

		airport = new Airport("VBY", "Visby", "", "Sweden", "", "Visby", "", "57.662797", "18.346211");
		airports.add(airport);

		airport = new Airport("VTZ", "Vishakhapatnam", "", "India", "", "Vishakhapatnam", "", "17.721167", "83.224483");
		airports.add(airport);

		airport = new Airport("VIX", "Vitoria", "", "Brazil", "", "Goiaberias", "", "-20.258056", "-40.286389");
		airports.add(airport);

		airport = new Airport("VDC", "Vitoria De Conq", "", "Brazil", "", "Vitoria Da Conquista", "", "-14.862761", "-40.863106");
		airports.add(airport);

		airport = new Airport("OGZ", "Vladikavkaz", "", "Russia", "", "Vladikavkaz", "", "43.205114", "44.606642");
		airports.add(airport);

		airport = new Airport("VOG", "Volgograd", "", "Russia", "", "Volgograd", "", "48.782528", "44.345544");
		airports.add(airport);

		airport = new Airport("VOZ", "Voronezh", "", "Russia", "", "Chertovitskoye", "", "51.814211", "39.229589");
		airports.add(airport);

		// Index 928 begins the "W" group, 72 rows running to index 999.
		airport = new Airport("YWK", "Wabush", "NF", "Canada", "", "Wabush", "", "52.92194", "-66.86444");
		airports.add(airport);

		airport = new Airport("ACT", "Waco", "TX", "US", "", "Waco Regional", "", "31.61129", "-97.23052");
		airports.add(airport);

		airport = new Airport("EWD", "Wadi al-Dawasir", "", "Saudi Arabia", "", "Wadi al-Dawasir", "", "20.50417", "45.19944");
		airports.add(airport);

		airport = new Airport("WGA", "Wagga Wagga", "", "Australia", "", "Wagga Wagga", "", "-35.16528", "147.46639");
		airports.add(airport);

		airport = new Airport("AIN", "Wainwright", "AK", "US", "", "Wainwright", "", "70.638", "-159.99475");
		airports.add(airport);

		airport = new Airport("QGN", "Waitangi", "", "New Zealand", "", "Waitangi", "", "-35.1667", "173.967");
		airports.add(airport);

		// Index 934. This row has country "US" but an empty region string. Grouping US rows by the
		// third argument puts it under the empty key rather than under a state.
		airport = new Airport("AWK", "Wake Island", "", "US", "", "Wake Island Airfield", "", "19.28207", "166.63644");
		airports.add(airport);

		airport = new Airport("WKJ", "Wakkanai", "", "Japan", "", "Wakkanai", "", "45.404167", "141.800833");
		airports.add(airport);

		airport = new Airport("WAA", "Wales", "AK", "US", "", "Wales", "", "65.6225", "-168.095");
		airports.add(airport);

		airport = new Airport("ALW", "Walla Walla", "WA", "US", "", "Walla Walla Regional", "", "46.09478", "-118.289");
		airports.add(airport);

		airport = new Airport("WVB", "Walvis Bay", "", "Namibia", "", "Walvis Bay", "", "-22.979889", "14.645331");
		airports.add(airport);

		airport = new Airport("WMX", "Wamena", "", "Indonesia", "", "Wamena", "", "-4.102511", "138.957372");
		airports.add(airport);

		airport = new Airport("WKA", "Wanaka", "", "New Zealand", "", "Wanaka", "", "-44.7225", "169.24583");
		airports.add(airport);

		airport = new Airport("WAG", "Wanganui", "", "New Zealand", "", "Wanganui", "", "-39.96222", "175.02528");
		airports.add(airport);

		airport = new Airport("WXN", "Wanzhou", "", "China", "", "Wanzhou Wuqiao", "", "30.797778", "108.431389");
		airports.add(airport);

		airport = new Airport("QRW", "Warri", "", "Nigeria", "", "Warri", "", "5.59722", "5.81944");
		airports.add(airport);

		// Indexes 944 and 945 are the "Warsaw" rows. Both fill the fifth label ("Okecie" and
		// "Modlin"), and neither carries the marker.
		airport = new Airport("WAW", "Warsaw", "", "Poland", "Okecie", "Okecie", "", "52.16575", "20.96712");
		airports.add(airport);

		airport = new Airport("WMI", "Warsaw", "", "Poland", "Modlin", "Warsaw - Modlin", "", "52.45111", "20.65167");
		airports.add(airport);

		// Indexes 946 to 948 are the "Washington" rows. The first two use region "DC", carry the
		// marker and have the labels "National" and "Dulles". The third uses "MO" with no label
		// and no marker, so the region separates it from the other two.
		airport = new Airport("DCA", "Washington", "DC", "US", "National", "Ronald Reagan / Washington National", "1", "38.85208", "-77.03772");
		airports.add(airport);

		airport = new Airport("IAD", "Washington", "DC", "US", "Dulles", "Washington Dulles Intl", "1", "38.94744", "-77.45994");
		airports.add(airport);

		airport = new Airport("FYG", "Washington", "MO", "US", "", "Washington Rgnl", "", "38.58758", "-90.99381");
		airports.add(airport);

		airport = new Airport("YKQ", "Waskaganish", "QC", "Canada", "", "Waskaganish", "", "51.47361", "-78.75833");
		airports.add(airport);

		airport = new Airport("KWF", "Waterfall", "AK", "US", "", "Waterfall Seaplane Base", "", "55.29828", "-133.24511");
		airports.add(airport);

		airport = new Airport("WAT", "Waterford", "", "Ireland", "", "Waterford", "", "52.18722", "-7.08694");
		airports.add(airport);

		airport = new Airport("ALO", "Waterloo", "IA", "US", "", "Waterloo Regional", "", "42.55708", "-92.40034");
		airports.add(airport);

		// Indexes 953 and 954 are both "Watertown" in "US", with regions "NY" and "SD" and no
		// marker on either. The region is the only field besides the code, longer name and
		// decimals that separates them.
		airport = new Airport("ART", "Watertown", "NY", "US", "", "Watertown Intl", "", "43.99192", "-76.02174");
		airports.add(airport);

		airport = new Airport("ATY", "Watertown", "SD", "US", "", "Watertown Regional", "", "44.91397", "-97.15472");
		airports.add(airport);

		airport = new Airport("YWP", "Webequie", "ON", "Canada", "", "Webequie", "", "52.95972", "-87.36889");
		airports.add(airport);

		airport = new Airport("WEF", "Weifang", "", "China", "", "Weifang", "", "36.646667", "119.118333");
		airports.add(airport);

		airport = new Airport("WEI", "Weipa", "", "Australia", "", "Weipa", "", "-12.678611", "141.925278");
		airports.add(airport);

		airport = new Airport("WLG", "Wellington", "", "New Zealand", "", "Wellington Intl", "", "-41.32722", "174.80528");
		airports.add(airport);

		airport = new Airport("YNC", "Wemindji", "QC", "Canada", "", "Wemindji", "", "53.01084", "-78.83056");
		airports.add(airport);

		airport = new Airport("EAT", "Wenatchee", "WA", "US", "", "Pangborn Memorial", "", "47.39809", "-120.20574");
		airports.add(airport);

		airport = new Airport("WNZ", "Wenzhou", "", "China", "", "Wenzhou Yongqiang", "", "27.9158", "120.8481");
		airports.add(airport);

		airport = new Airport("PBI", "West Palm Beach", "FL", "US", "", "Palm Beach Intl", "1", "26.68316", "-80.09559");
		airports.add(airport);

		airport = new Airport("WYS", "West Yellowstone", "MT", "US", "", "Yellowstone", "", "44.68839", "-111.1176");
		airports.add(airport);

		airport = new Airport("GWT", "Westerland", "", "Germany", "", "Westerland/Sylt", "", "54.91325", "8.340472");
		airports.add(airport);

		airport = new Airport("WST", "Westerly", "RI", "US", "", "Westerly State", "", "41.34962", "-71.80338");
		airports.add(airport);

		airport = new Airport("WSZ", "Westport", "", "New Zealand", "", "Westport", "", "-41.73806", "171.58083");
		airports.add(airport);

		airport = new Airport("WSX", "Westsound", "WA", "US", "", "Westsound Seaplane Base", "", "48.66667", "-122.88333");
		airports.add(airport);

		airport = new Airport("WWK", "Wewak", "", "Papua New Guinea", "", "Boram", "", "-3.583828", "143.669186");
		airports.add(airport);

		airport = new Airport("YLE", "Wha Ti", "NT", "Canada", "Lac la Martre", "Wha Ti", "", "63.131667", "-117.246111");
		airports.add(airport);

		airport = new Airport("WHK", "Whakatane", "", "New Zealand", "", "Whakatane", "", "-37.92056", "176.91417");
		airports.add(airport);

		airport = new Airport("YXN", "Whale Cove", "NT", "Canada", "", "Whale Cove Airport", "", "62.23889", "-92.59722");
		airports.add(airport);

		airport = new Airport("WRE", "Whangarei", "", "New Zealand", "", "Whangarei Aerodrome", "", "-35.76833", "174.365");
		airports.add(airport);

		airport = new Airport("WMO", "White Mountain", "AK", "US", "", "White Mountain", "", "64.68919", "-163.41275");
		airports.add(airport);

		airport = new Airport("HPN", "White Plains", "NY", "US", "", "Westchester County", "1", "41.06694", "-73.70756");
		airports.add(airport);

		airport = new Airport("YXY", "Whitehorse", "YK", "Canada", "", "Whitehorse Intl", "", "60.70955", "-135.06727");
		airports.add(airport);

		airport = new Airport("WYA", "Whyalla", "", "Australia", "", "Whyalla", "", "-33.058889", "137.514444");
		airports.add(airport);

		// Index 977. The longer name puts spaces around its slash ("Wichita / Mid-Continent"), and
		// the row carries the marker.
		airport = new Airport("ICT", "Wichita", "KS", "US", "", "Wichita / Mid-Continent", "1", "37.64994", "-97.43306");
		airports.add(airport);

		airport = new Airport("SPS", "Wichita Falls", "TX", "US", "", "Sheppard AFB / Wichita Falls Municipal", "", "33.9888", "-98.49189");
		airports.add(airport);

		airport = new Airport("WIC", "Wick", "", "UK", "", "Wick", "", "58.45889", "-3.09306");
		airports.add(airport);

		airport = new Airport("AVP", "Wilkes-Barre/Scranton", "PA", "US", "", "Wilkes-Barre Scranton Intl", "", "41.33847", "-75.72339");
		airports.add(airport);

		airport = new Airport("CUR", "Willemstad", "", "Curacao", "", "Hato", "", "12.18885", "-68.9598");
		airports.add(airport);

		airport = new Airport("YWL", "Williams Lake", "BC", "Canada", "", "Williams Lake", "", "52.18306", "-122.05417");
		airports.add(airport);

		airport = new Airport("IPT", "Williamsport", "PA", "US", "", "Williamsport Regional", "", "41.24184", "-76.9211");
		airports.add(airport);

		airport = new Airport("ISN", "Williston", "ND", "US", "", "Sloulin Field Intl", "1", "48.17794", "-103.64235");
		airports.add(airport);

		// Indexes 985 and 986 are both "Wilmington" in "US", with regions "DE" and "NC". Only the
		// second carries the marker.
		airport = new Airport("ILG", "Wilmington", "DE", "US", "", "Wilmington - Philly Rgnl", "", "39.67861", "-75.60667");
		airports.add(airport);

		airport = new Airport("ILM", "Wilmington", "NC", "US", "", "Wilmington Intl", "1", "34.2706", "-77.90256");
		airports.add(airport);

		airport = new Airport("WDH", "Windhoek", "", "Namibia", "", "Hosea Kutako Intl", "", "-22.479894", "17.47095");
		airports.add(airport);

		airport = new Airport("YQG", "Windsor", "ON", "Canada", "", "Windsor", "1", "42.27556", "-82.95556");
		airports.add(airport);

		airport = new Airport("YWG", "Winnipeg", "MB", "Canada", "", "Winnipeg Intl", "1", "49.91", "-97.23444");
		airports.add(airport);

		airport = new Airport("OLF", "Wolf Point", "MT", "US", "", "L M Clayton", "", "48.09452", "-105.57505");
		airports.add(airport);

		airport = new Airport("ORH", "Worcester", "MA", "US", "", "Worcester Regional", "", "42.26734", "-71.87571");
		airports.add(airport);

		airport = new Airport("WRL", "Worland", "WY", "US", "", "Worland Municipal", "", "43.96571", "-107.95083");
		airports.add(airport);

		airport = new Airport("WRG", "Wrangell", "AK", "US", "", "Wrangell", "", "56.48433", "-132.36983");
		airports.add(airport);

		airport = new Airport("WRO", "Wroclaw", "", "Poland", "", "Copernicus Wroclaw", "", "51.10278", "16.88583");
		airports.add(airport);

		airport = new Airport("WUA", "Wuhai", "", "China", "", "Wuhai", "", "39.79194", "106.80333");
		airports.add(airport);

		airport = new Airport("WUH", "Wuhan", "", "China", "", "Tianhe", "", "30.783758", "114.2081");
		airports.add(airport);

		// Index 997. This place name has spaces around its slash, unlike the Pullman row, whose
		// slash has none. Splitting on a bare slash therefore leaves a space at the end of the
		// first piece and at the start of the second.
		airport = new Airport("WUX", "Wuxi / Suzhou", "", "China", "", "Sunan Shuofang Intl", "", "31.49444", "120.42944");
		airports.add(airport);

		airport = new Airport("WUS", "Wuyishan", "", "China", "", "Wuyishan", "", "27.700833", "118.000278");
		airports.add(airport);

		airport = new Airport("BWT", "Wynyard", "", "Australia", "", "Burnie", "", "-40.998889", "145.731111");
		airports.add(airport);

		// Index 1000 begins the "X" group, the smallest here, with 8 rows at indexes 1000 to 1007.
		airport = new Airport("XMN", "Xiamen", "", "China", "", "Gaoqi", "", "24.544036", "118.127739");
		airports.add(airport);

		airport = new Airport("XIY", "Xi'An", "", "China", "", "Xianyang", "", "34.447119", "108.751592");
		airports.add(airport);

		airport = new Airport("XFN", "Xiangyang", "", "China", "", "Xiangyang Liuji", "", "32.15", "112.290556");
		airports.add(airport);

		airport = new Airport("XIC", "Xichang", "", "China", "", "Qingshan", "", "27.989083", "102.184361");
		airports.add(airport);

		airport = new Airport("XIL", "Xilinhot", "", "China", "", "Xilinhot", "", "43.9156", "115.964");
		airports.add(airport);

		airport = new Airport("ACX", "Xingyi", "", "China", "", "Xingyi", "", "25.08833", "104.95861");
		airports.add(airport);

		airport = new Airport("ZYI", "Xinzhou", "", "China", "", "Zunyi Xinzhou", "", "27.59", "106.999722");
		airports.add(airport);

		airport = new Airport("XUZ", "Xuzhou", "", "China", "", "Xuzhou Guabyin", "", "34.059056", "117.555278");
		airports.add(airport);

		// Index 1008 begins the "Y" group, which has 29 rows ending at index 1036.
		airport = new Airport("BYC", "Yacuiba", "", "Bolivia", "", "Yacuiba", "", "-21.960925", "-63.651669");
		airports.add(airport);

		airport = new Airport("YKM", "Yakima", "WA", "US", "", "Yakima Air Terminal / McAllister Field", "", "46.56817", "-120.54406");
		airports.add(airport);

		airport = new Airport("KUM", "Yakushima", "", "Japan", "", "Yakushima", "", "30.385569", "130.659017");
		airports.add(airport);

		airport = new Airport("YAK", "Yakutat", "AK", "US", "", "Yakutat", "", "59.50331", "-139.66025");
		airports.add(airport);

		airport = new Airport("YKS", "Yakutsk", "", "Russia", "", "Yakutsk", "", "62.09325", "129.770672");
		airports.add(airport);

		airport = new Airport("GAJ", "Yamagata", "", "Japan", "", "Yamagata", "", "38.411894", "140.371331");
		airports.add(airport);

		airport = new Airport("UBJ", "Yamaguchi-Ube", "", "Japan", "", "Ube", "", "33.93", "131.278611");
		airports.add(airport);

		airport = new Airport("ENY", "Yan'An", "", "China", "", "Yan'An Ershilipu", "", "36.636667", "109.553333");
		airports.add(airport);

		airport = new Airport("YNB", "Yanbu", "", "Saudi Arabia", "", "Yanbu", "", "24.144244", "38.06335");
		airports.add(airport);

		airport = new Airport("RGN", "Yangon", "", "Myanmar", "", "Yangon Intl", "", "16.907306", "96.133222");
		airports.add(airport);

		airport = new Airport("YNT", "Yantai", "", "China", "", "Laishan", "", "37.401667", "121.371667");
		airports.add(airport);

		airport = new Airport("NSI", "Yaounde", "", "Cameroon", "", "Nsimalen Intl Airport", "", "3.722556", "11.553269");
		airports.add(airport);

		airport = new Airport("YQI", "Yarmouth", "NS", "Canada", "", "Yarmouth", "", "43.82694", "-66.08806");
		airports.add(airport);

		airport = new Airport("AZD", "Yazd", "", "Iran", "", "Shahid Sadooghi", "", "31.90611", "54.27639");
		airports.add(airport);

		airport = new Airport("SVX", "Yekaterinburg", "", "Russia", "", "Koltsovo", "", "56.74139", "60.80361");
		airports.add(airport);

		airport = new Airport("YZF", "Yellowknife", "NT", "Canada", "", "Yellowknife", "", "62.46278", "-114.44028");
		airports.add(airport);

		airport = new Airport("RSU", "Yeosu", "", "South Korea", "", "Yeosu", "", "34.842328", "127.61685");
		airports.add(airport);

		airport = new Airport("EVN", "Yerevan", "", "Armenia", "", "Zvartnots Intl", "", "40.14722", "44.39583");
		airports.add(airport);

		airport = new Airport("YBP", "Yibin", "", "China", "", "Yibin Caiba", "", "28.80028", "104.54444");
		airports.add(airport);

		airport = new Airport("YIH", "Yichang", "", "China", "", "Yichang Sanxia", "", "30.556472", "111.479944");
		airports.add(airport);

		airport = new Airport("YIN", "Yining", "", "China", "", "Yining", "", "43.955833", "81.330278");
		airports.add(airport);

		airport = new Airport("YIW", "Yiwu", "", "China", "", "Yiwu", "", "29.344722", "120.032222");
		airports.add(airport);

		airport = new Airport("JOG", "Yogyakarta", "", "Indonesia", "", "Adisucipto Intl", "", "-7.78806", "110.43167");
		airports.add(airport);

		airport = new Airport("YGJ", "Yonago", "", "Japan", "", "Miho Aero", "", "35.492222", "133.236389");
		airports.add(airport);

		airport = new Airport("YNG", "Youngstown/Warren", "OH", "US", "", "Youngstown-Warren Regional", "", "41.26074", "-80.6791");
		airports.add(airport);

		airport = new Airport("UYN", "Yulin", "", "China", "", "Xisha", "", "38.2692", "109.731");
		airports.add(airport);

		// Index 1034. The longer name joins two names with a slash and no spaces around it.
		airport = new Airport("YUM", "Yuma", "AZ", "US", "", "Yuma Mcas/Yuma Intl", "", "32.65658", "-114.606");
		airports.add(airport);

		airport = new Airport("YCU", "Yuncheng", "", "China", "", "Yuncheng Guangong", "", "35.116667", "111.039722");
		airports.add(airport);

		airport = new Airport("UUS", "Yuzhno-Sakhalins", "", "Russia", "", "Yuzhno-Sakhalinsk", "", "46.888672", "142.717531");
		airports.add(airport);

		// Index 1037 begins the last group, "Z", which has 15 rows.
		airport = new Airport("ZCL", "Zacatecas", "", "Mexico", "", "General Leobardo C Ruiz Intl", "", "22.89711", "-102.68689");
		airports.add(airport);

		airport = new Airport("ZAD", "Zadar", "", "Croatia", "", "Zadar", "", "44.10833", "15.34667");
		airports.add(airport);

		airport = new Airport("ZAG", "Zagreb", "", "Croatia", "", "Zagreb Pleso", "", "45.74306", "16.06889");
		airports.add(airport);

		airport = new Airport("ZAH", "Zahedan", "", "Iran", "", "Zahedan Intl", "", "29.476194", "60.906056");
		airports.add(airport);

		airport = new Airport("ZTH", "Zakynthos", "", "Greece", "", "Zakynthos Intl", "", "37.75083", "20.88417");
		airports.add(airport);

		airport = new Airport("ZAM", "Zamboanga", "", "Philippines", "", "Zamboanga Intl", "", "6.922419", "122.059633");
		airports.add(airport);

		airport = new Airport("ZNZ", "Zanzibar", "", "Tanzania", "", "Kisauni", "", "-6.218", "39.221");
		airports.add(airport);

		airport = new Airport("ZAZ", "Zaragoza", "", "Spain", "", "Zaragoza", "", "41.66611", "-1.04167");
		airports.add(airport);

		airport = new Airport("DYG", "Zhangjiajie", "", "China", "", "Zhangjiajie Hehua", "", "29.103056", "110.443333");
		airports.add(airport);

		airport = new Airport("ZHA", "Zhanjiang", "", "China", "", "Zhanjiang", "", "21.2175", "110.357778");
		airports.add(airport);

		airport = new Airport("CGO", "Zhengzhou", "", "China", "", "Xinzheng", "", "34.519672", "113.840889");
		airports.add(airport);

		airport = new Airport("DLC", "Zhoushuizi", "", "China", "", "Dalian", "", "38.965667", "121.5386");
		airports.add(airport);

		airport = new Airport("ZUH", "Zhuhai", "", "China", "", "Zhuhai Sanzao", "", "22.006944", "113.376111");
		airports.add(airport);

		airport = new Airport("HSN", "Zhujiajain Islan", "", "China", "", "Zhoushan Putuoshan", "", "29.934167", "122.362222");
		airports.add(airport);

		// Index 1051, the last row. After this add the vector holds 1052 elements in a backing
		// array of capacity 1280.
		airport = new Airport("ZRH", "Zurich", "", "Switzerland", "", "Zurich", "", "47.46472", "8.54917");
		airports.add(airport);

		// Returns the vector the method built, not a copy, so the caller owns it and may add,
		// remove or reorder elements. Each call builds a new vector filled with new Airport
		// objects, so such changes never reach the result of another call.
		return airports;
	}
}
