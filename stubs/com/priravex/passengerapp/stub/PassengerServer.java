/*
 * Serves the passenger API over HTTP on localhost from JSON state held in memory. The constructor
 * loads the partner, fare, ZIP, passenger and order data from the seed file, turns each order's
 * minute offsets into orderTime and pickupTime relative to startup, and starts listening until
 * stop is called. For each request, the query string and the form body are merged into one
 * parameter map, with body values overriding query values of the same name. route then matches the
 * method plus path against the endpoints in turn. Routing and every change to passengers, orders,
 * codes and cards run under the instance's lock, the same lock getLastSms and getLastMail take.
 * Replies are JSON with code 1 on success. refused answers code 0 with HTTP 200, a Refusal sends
 * its own HTTP status, and any other exception gives status 400 with its message. Codes are four
 * random digits; they are printed to the console and the latest per phone or email is recorded.
 */
package com.priravex.passengerapp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the passenger server, which can't be had here: it answers the endpoints the app's
 * screens call from state held in memory, seeded from stubs/seed.json. SMS and mail are
 * stand-ins too: each is printed to the console and the last one per phone or email is kept.
 */
public class PassengerServer {
	private static final int[] LIVE_STATUSES = { 0, 1, 2, 6, 7, 9 };

	private final HttpServer server;
	private final JSONObject partner;
	private final JSONObject fare;
	private final JSONObject zips;
	private final List<JSONObject> passengers = new ArrayList<JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> lastSms = new HashMap<String, String>();
	private final Map<String, String> lastMail = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 100;

	public static void main(String[] args) throws Exception {
		PassengerServer server = new PassengerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/seed.json");
		System.out.println("Passenger server stand-in on " + server.getUrl());
	}

	/**
	 * Starts on the given port of this machine (0 takes a free one).
	 */
	public PassengerServer(int port, String seedFile) throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		partner = seed.getJSONObject("partner");
		fare = seed.getJSONObject("fare");
		zips = seed.getJSONObject("zips");
		JSONArray seedPassengers = seed.getJSONArray("passengers");
		for (int i = 0; i < seedPassengers.length(); i++) {
			passengers.add(seedPassengers.getJSONObject(i));
		}
		// Times are given relative to the server's start.
		DateTime now = new DateTime();
		JSONArray seedOrders = seed.getJSONArray("orders");
		for (int i = 0; i < seedOrders.length(); i++) {
			JSONObject order = seedOrders.getJSONObject(i);
			order.put("orderTime", now.minusMinutes(order.getInt("orderedMinutesAgo")).toString());
			order.put("pickupTime", now.plusMinutes(order.getInt("pickupInMinutes")).toString());
			orders.add(order);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String getLastSms(String phone) {
		return lastSms.get(phone);
	}

	public synchronized String getLastMail(String email) {
		return lastMail.get(email);
	}

	/**
	 * A refusal: the status style sends it with an HTTP error status, the code style as code 0.
	 */
	private static class Refusal extends Exception {
		final int status;

		Refusal(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		params.putAll(parseForm(body));
		String route = exchange.getRequestMethod() + " " + path;
		int status = 200;
		String reply;
		synchronized (this) {
			try {
				reply = route(route, params).toString();
			} catch (Refusal refusal) {
				status = refusal.status;
				reply = "{\"code\":0,\"msg\":" + JSONObject.quote(refusal.getMessage()) + "}";
			} catch (Exception e) {
				status = 400;
				reply = "{\"code\":0,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(String route, Map<String, String> p) throws Exception {
		if (route.equals("POST api/passengerPhone/")) {
			String code = newCode();
			smsCodes.put(p.get("phone"), code);
			sendSms(p.get("phone"), code);
			return ok();
		}
		if (route.equals("POST api/passenger/validateSMS/")) {
			String phone = p.get("phone");
			if (p.get("code") == null || !p.get("code").equals(smsCodes.get(phone))) {
				return refused("Wrong verification code");
			}
			smsCodes.remove(phone);
			JSONObject passenger = find(passengers, "phone", phone);
			if (passenger == null) {
				passenger = newPassenger(phone);
			}
			return ok().put("deviceUUID", passenger.getString("deviceUUID")).put("userId", passenger.getInt("userId"));
		}
		if (route.startsWith("GET api/passenger/loginWithUUID/")) {
			JSONObject passenger = find(passengers, "deviceUUID", route.substring(route.lastIndexOf('/') + 1));
			return passenger == null ? refused("Unknown device") : session(passenger);
		}
		if (route.equals("POST api/v2/passenger/registration")) {
			if (find(passengers, "email", p.get("userEmail")) != null) {
				throw new Refusal(409, "This email is already registered");
			}
			JSONObject passenger = newPassenger(p.get("countryPhoneCode") + p.get("localPhone"));
			passenger.put("email", p.get("userEmail")).put("password", p.get("password"))
					.put("firstName", p.get("firstName")).put("lastName", p.get("lastName"));
			return ok();
		}
		if (route.equals("POST api/passenger/login/")) {
			JSONObject passenger = find(passengers, "email", p.get("userEmail"));
			if (passenger == null || !passenger.getString("password").equals(p.get("password"))) {
				return refused("Wrong email or password");
			}
			return session(passenger);
		}
		if (route.equals("POST api/passenger/resetPassword")) {
			String email = p.get("userEmail");
			accountByEmail(email);
			String mail = "Password reset for " + email + ": reset code " + newCode();
			lastMail.put(email, mail);
			System.out.println("Mail to " + email + ": " + mail);
			return ok();
		}
		if (route.equals("POST api/passenger/verifyPhone")) {
			JSONObject passenger = accountByEmail(p.get("userEmail"));
			String code = newCode();
			passenger.put("phoneCode", code);
			sendSms(p.get("phone"), code);
			return ok();
		}
		if (route.equals("PUT api/passenger/changePhone")) {
			JSONObject passenger = accountByEmail(p.get("userEmail"));
			if (!passenger.getString("password").equals(p.get("password"))) {
				throw new Refusal(401, "Wrong password");
			}
			passenger.put("phone", p.get("phone"));
			return ok();
		}
		if (route.equals("POST api/passenger/validatePhone")) {
			JSONObject passenger = accountByEmail(p.get("userEmail"));
			if (!passenger.optString("phoneCode").equals(p.get("code"))) {
				throw new Refusal(400, "Wrong verification code");
			}
			passenger.remove("phoneCode");
			passenger.put("phoneVerified", true);
			return ok();
		}
		if (route.equals("POST api/fareEstimate/")) {
			if (passenger(p) == null) {
				return refused("Unknown passenger");
			}
			return ok().put("data", fareEstimate(p));
		}
		if (route.startsWith("GET api/getPassengerOrder/")) {
			int userId = Integer.parseInt(route.substring(route.lastIndexOf('/') + 1));
			List<JSONObject> own = new ArrayList<JSONObject>();
			for (JSONObject order : orders) {
				if (order.getInt("userId") == userId) {
					own.add(order);
				}
			}
			own.sort((a, b) -> b.optString("orderTime").compareTo(a.optString("orderTime")));
			int start = Integer.parseInt(p.get("start"));
			int end = Math.min(own.size(), start + Integer.parseInt(p.get("size")));
			return new JSONArray(start < end ? own.subList(start, end) : new ArrayList<JSONObject>());
		}
		if (route.startsWith("PUT api/passengerEhailJobCancel/")) {
			JSONObject order = ownOrder(route.substring(route.lastIndexOf('/') + 1), p);
			order.put("orderStatus", Integer.parseInt(p.get("status")));
			return ok();
		}
		if (route.equals("POST api/passenger/setCard")) {
			JSONObject order = ownOrder(p.get("orderNo"), p);
			if (find(cards(passenger(p)), "cardId", p.get("cardId")) == null) {
				throw new Refusal(404, "Unknown card");
			}
			order.put("cardId", p.get("cardId"));
			return ok();
		}
		if (route.equals("PUT api/v2/rateJob")) {
			JSONObject order = ownOrder(p.get("orderNo"), p);
			order.put("passengerRating", Double.parseDouble(p.get("passengerRating")));
			order.put("passengerComment", p.get("passengerComment"));
			return ok();
		}
		if (route.equals("PUT api/passenger/profile")) {
			JSONObject passenger = passenger(p);
			if (passenger == null) {
				return refused("Unknown passenger");
			}
			passenger.put("firstName", p.get("firstName")).put("lastName", p.get("lastName"));
			return session(passenger);
		}
		if (route.equals("POST api/passenger/card")) {
			JSONObject passenger = passenger(p);
			if (passenger == null) {
				return refused("Unknown passenger");
			}
			return saveCard(passenger, p);
		}
		throw new Refusal(404, "No such endpoint: " + route);
	}

	private JSONObject saveCard(JSONObject passenger, Map<String, String> p) throws Exception {
		List<JSONObject> cards = cards(passenger);
		JSONObject card;
		if (p.containsKey("cardId")) {
			card = find(cards, "cardId", p.get("cardId"));
			if (card == null) {
				return refused("Unknown card");
			}
		} else {
			String number = p.get("cardNumber");
			card = new JSONObject().put("cardId", "c" + nextId++).put("last4", number.substring(number.length() - 4));
			cards.add(card);
		}
		boolean isDefault = Boolean.parseBoolean(p.get("isDefault"));
		if (isDefault) {
			for (JSONObject other : cards) {
				other.put("isDefault", false);
			}
		}
		card.put("type", p.get("type")).put("expires", p.get("expires")).put("name", p.get("name")).put("isDefault", isDefault);
		passenger.put("cards", new JSONArray(cards));
		return ok().put("cards", passenger.getJSONArray("cards"));
	}

	/**
	 * base + rate per mile of the car type x straight-line miles between the ZIP centres + a
	 * charge for each passenger after the first, spread into a whole-dollar range.
	 */
	private JSONObject fareEstimate(Map<String, String> p) throws Exception {
		JSONArray from = zips.optJSONArray(p.get("fromZip"));
		JSONArray to = zips.optJSONArray(p.get("toZip"));
		if (from == null || to == null) {
			throw new Refusal(400, "Unknown ZIP code");
		}
		double lat1 = Math.toRadians(from.getDouble(0));
		double lat2 = Math.toRadians(to.getDouble(0));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(to.getDouble(1) - from.getDouble(1));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		double miles = 2 * 3958.8 * Math.asin(Math.sqrt(h));
		JSONArray perMile = fare.getJSONArray("perMile");
		int type = Math.max(0, Math.min(perMile.length() - 1, Integer.parseInt(p.get("type"))));
		int extraPassengers = Math.max(0, Integer.parseInt(p.get("passengerNum")) - 1);
		double amount = fare.getDouble("base") + miles * perMile.getDouble(type) + extraPassengers * fare.getDouble("perPassenger");
		double spread = fare.getDouble("spread");
		return new JSONObject().put("fareEstimateMin", (int) Math.floor(amount * (1 - spread)))
				.put("fareEstimateMax", (int) Math.ceil(amount * (1 + spread)));
	}

	private JSONObject session(JSONObject passenger) throws JSONException {
		JSONObject session = ok();
		for (String key : new String[] { "userId", "deviceUUID", "firstName", "lastName", "email", "phone" }) {
			session.put(key, passenger.opt(key));
		}
		session.put("orderNo", 0);
		for (JSONObject order : orders) {
			if (order.getInt("userId") == passenger.getInt("userId") && !order.getBoolean("isScheduledJob")
					&& isLive(order.getInt("orderStatus"))) {
				session.put("orderNo", order.getInt("orderNo"));
			}
		}
		session.put("cards", passenger.getJSONArray("cards"));
		for (Iterator<String> keys = partner.keys(); keys.hasNext();) {
			String key = keys.next();
			session.put(key, partner.get(key));
		}
		return session;
	}

	private static boolean isLive(int status) {
		for (int live : LIVE_STATUSES) {
			if (live == status) {
				return true;
			}
		}
		return false;
	}

	private JSONObject newPassenger(String phone) throws JSONException {
		JSONObject passenger = new JSONObject().put("userId", nextId++).put("deviceUUID", UUID.randomUUID().toString())
				.put("phone", phone).put("firstName", "").put("lastName", "").put("cards", new JSONArray());
		passengers.add(passenger);
		return passenger;
	}

	private JSONObject accountByEmail(String email) throws Refusal {
		JSONObject passenger = find(passengers, "email", email);
		if (passenger == null) {
			throw new Refusal(404, "No account with this email");
		}
		return passenger;
	}

	/**
	 * The passenger whose userId and deviceUUID both match, or null.
	 */
	private JSONObject passenger(Map<String, String> p) {
		JSONObject passenger = find(passengers, "userId", p.get("userId"));
		return passenger != null && passenger.optString("deviceUUID").equals(p.get("deviceUUID")) ? passenger : null;
	}

	private JSONObject ownOrder(String orderNo, Map<String, String> p) throws Refusal {
		JSONObject passenger = passenger(p);
		if (passenger == null) {
			throw new Refusal(401, "Unknown passenger");
		}
		JSONObject order = find(orders, "orderNo", orderNo);
		if (order == null || order.optInt("userId") != passenger.optInt("userId")) {
			throw new Refusal(404, "Unknown order");
		}
		return order;
	}

	private static List<JSONObject> cards(JSONObject passenger) throws JSONException {
		List<JSONObject> cards = new ArrayList<JSONObject>();
		JSONArray array = passenger.getJSONArray("cards");
		for (int i = 0; i < array.length(); i++) {
			cards.add(array.getJSONObject(i));
		}
		return cards;
	}

	private static JSONObject find(List<JSONObject> items, String key, String value) {
		for (JSONObject item : items) {
			if (value != null && value.equals(item.optString(key))) {
				return item;
			}
		}
		return null;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 1);
	}

	private static JSONObject refused(String msg) throws JSONException {
		return new JSONObject().put("code", 0).put("msg", msg);
	}

	private String newCode() {
		return String.format("%04d", random.nextInt(10000));
	}

	private void sendSms(String phone, String code) {
		lastSms.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return params;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
