/*
 * Parses backend response bodies into Result objects, one method per response shape. Each method
 * parses the body as a JSONObject and asks checkError for an "err" array first, reading the
 * payload only when there is none; the first entry of that array becomes Result.error. A body that
 * is not valid JSON, lacks a required field or holds one of the wrong type leaves the payload
 * unset and sets the error to PARSER_EXCEPTION. No method lets a JSONException reach its caller,
 * so callers tell success from failure by checking error for null.
 */
package com.melvetra.pushcard.entities.api;

import android.location.Location;

import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApiImpl implements PushApi
{
   /**
    * Error code set whenever parsing the body throws JSONException, as distinct from the codes the
    * server sends in "err".
    */
   private static final String PARSER_EXCEPTION = "PARSER_EXCEPTION";

   @Override
   public Result<Catalog> getInterests(String body)
   {
      Result<Catalog> result = new Result<>();

      // The same body is parsed twice, once for each key. The first error of these two parses
      // becomes the returned error, and result is then left unset.
      Result<List<Category>> categories = getCategories(body);
      Result<List<CardType>> filters = getCardTypes(body);

      result.error = categories.error != null ? categories.error : filters.error;
      if (result.error == null)
      {
         // Both lists come from the same body, from the "categories" and "filters" arrays
         // respectively.
         result.result = new Catalog(categories.result, filters.result);
      }

      return result;
   }

   @Override
   public Result<String> getToken(String body)
   {
      Result<String> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // getString throws when "token" is absent, which ends as PARSER_EXCEPTION rather than
            // a null token.
            result.result = json.getString("token");
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<Category>> getCategories(String body)
   {
      Result<List<Category>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            List<Category> categories = new ArrayList<>();

            // Every element needs both "id" and "title"; one element missing either discards the
            // whole list and reports PARSER_EXCEPTION.
            JSONArray categoryArray = json.getJSONArray("categories");

            for (int i = 0; i < categoryArray.length(); i++)
            {
               JSONObject categoryObj = categoryArray.getJSONObject(i);
               String id = categoryObj.getString("id");
               String title = categoryObj.getString("title");
               categories.add(new Category(id, title));
            }

            result.result = categories;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<CardType>> getCardTypes(String body)
   {
      Result<List<CardType>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            List<CardType> filters = new ArrayList<>();

            // Card types come from the "filters" array and use the same id/title shape as
            // categories.
            JSONArray categoryArray = json.getJSONArray("filters");

            for (int i = 0; i < categoryArray.length(); i++)
            {
               JSONObject categoryObj = categoryArray.getJSONObject(i);
               String id = categoryObj.getString("id");
               String title = categoryObj.getString("title");
               filters.add(new CardType(id, title));
            }

            result.result = filters;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<Company>> getPositions(String body)
   {
      // A null location skips the distance step, so companies are returned without a distance
      // computed here.
      return getNearbyPositions(body, null);
   }
   @Override
   public Result<List<Company>> getNearbyPositions(String body, Location location)
   {
      Result<List<Company>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            List<Company> companies = new ArrayList<>();

            // The companies sit under "pos"; each element is handed whole to the Company
            // constructor.
            JSONArray companyArray = json.getJSONArray("pos");

            for (int i = 0; i < companyArray.length(); i++)
            {
               JSONObject companyObj = companyArray.getJSONObject(i);
               Company company = new Company(companyObj);
               companies.add(company);

               // Coordinates are stored as strings and parsed here; a non-numeric one throws
               // NumberFormatException, which is not a JSONException and so propagates out of this
               // method.
               if (location != null && company.geoPoint != null)
               {
                  // The provider name only labels this Location; distanceTo uses just its latitude
                  // and longitude.
                  Location loc = new Location("dummy");
                  loc.setLatitude(Double.parseDouble(company.geoPoint.latitude));
                  loc.setLongitude(Double.parseDouble(company.geoPoint.longitude));
                  try {
                     // distanceTo gives the distance in metres between the two points; if it
                     // throws, the stack trace is printed and the company keeps whatever distance
                     // it already had.
                     company.distance = location.distanceTo(loc);
                  } catch (Exception e)
                  {
                     e.printStackTrace();
                  }
               }
            }

            result.result = companies;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<CompanyDetail> getPlace(String body)
   {
      Result<CompanyDetail> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // The empty-object check compares the raw text, so only exactly "{}" yields a null
            // payload with no error; a body such as "{ }", or any other one lacking "pos", goes on
            // to getJSONObject and ends as PARSER_EXCEPTION.
            if (body.equals("{}"))
            {
               result.result = null;
            } else
            {
               JSONObject posJson = json.getJSONObject("pos");
               result.result = new CompanyDetail(posJson);
            }
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<Integer> getTotalCount(String body)
   {
      Result<Integer> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // The count sits at statistics.total; a missing object or a value that can't be
            // coerced to int ends as PARSER_EXCEPTION.
            result.result = json.getJSONObject("statistics").getInt("total");
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<FullDiscount> getDetail(String body)
   {
      Result<FullDiscount> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // Same exact-text "{}" test as getPlace; any other body is passed whole to
            // FullDiscount rather than an inner "pos" object.
            if (body.equals("{}"))
            {
               result.result = null;
            } else
            {
               result.result = new FullDiscount(json);
            }
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<Boolean> isSuccess(String body)
   {
      Result<Boolean> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         // True exactly when there is no "err" array; a malformed body leaves result null, with
         // error set to PARSER_EXCEPTION.
         result.result = result.error == null;
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<Boolean> isTelUsed(String body)
   {
      Result<Boolean> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            // A missing "tel_is_used" reads as false rather than as an error.
            result.result = json.optBoolean("tel_is_used", false);
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<Promo>> getPromos(String body)
   {
      Result<List<Promo>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            List<Promo> promos = new ArrayList<>();

            // Every element of "promo" is handed whole to the Promo constructor, and the list
            // keeps the server's order.
            JSONArray companyArray = json.getJSONArray("promo");

            for (int i = 0; i < companyArray.length(); i++)
            {
               JSONObject Obj = companyArray.getJSONObject(i);
               Promo promo = new Promo(Obj);
               promos.add(promo);
            }
            result.result = promos;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<LocationWithPromo>> getPlaces(String body)
   {
      Result<List<LocationWithPromo>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            List<LocationWithPromo> locations = new ArrayList<>();

            // Reads the same "pos" array as getNearbyPositions, but each element becomes a
            // LocationWithPromo and no distance is computed.
            JSONArray companyArray = json.getJSONArray("pos");

            for (int i = 0; i < companyArray.length(); i++)
            {
               JSONObject Obj = companyArray.getJSONObject(i);
               LocationWithPromo location = new LocationWithPromo(Obj);
               locations.add(location);
            }
            result.result = locations;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<Promo>> getPromoItems(String body)
   {
      Result<List<Promo>> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            List<Promo> promos = new ArrayList<>();

            // Parses the "promo" array exactly as getPromos does.
            JSONArray companyArray = json.getJSONArray("promo");

            for (int i = 0; i < companyArray.length(); i++)
            {
               JSONObject Obj = companyArray.getJSONObject(i);
               Promo promo = new Promo(Obj);
               promos.add(promo);
            }
            result.result = promos;
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<CompanyWithPromo> getPlaceDetail(String body)
   {
      Result<CompanyWithPromo> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // Unlike getPlace there is no "{}" case: an empty object lacks "pos" and ends as
            // PARSER_EXCEPTION.
            JSONObject posJson = json.getJSONObject("pos");
            result.result = new CompanyWithPromo(posJson);
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<List<String>> getBeaconIds(String body)
   {
      Result<List<String>> result = new Result<>();

      // Created before parsing, so the list is never null: an error body returns it empty, and a
      // failure partway through the array leaves the IDs read so far next to PARSER_EXCEPTION.
      result.result = new ArrayList<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            JSONArray uuidArray = json.getJSONArray("beacons");

            for (int i = 0; i < uuidArray.length(); i++)
            {
               result.result.add(uuidArray.getString(i));
            }
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<Profile> getProfile(String body)
   {
      Result<Profile> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            // The whole response object goes to Profile; a JSONException thrown while building it
            // also becomes PARSER_EXCEPTION.
            result.result = new Profile(json);
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<NoticeSettings> getSettings(String body)
   {
      Result<NoticeSettings> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);
         result.error = checkError(json);
         if (result.error == null)
         {
            // As with getProfile, the whole response object goes to NoticeSettings.
            result.result = new NoticeSettings(json);
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   @Override
   public Result<String> getUrl(String body)
   {
      Result<String> result = new Result<>();

      try {
         JSONObject json = new JSONObject(body);

         String error = checkError(json);
         if (error != null)
         {
            result.error = error;
         }
         else
         {
            // getString throws when "url" is absent, giving PARSER_EXCEPTION.
            result.result = json.getString("url");
         }
      } catch (JSONException e) {
         result.error = PARSER_EXCEPTION;
      }

      return result;
   }

   /**
    * Returns the first entry of the "err" array, or null when the key is absent; for
    * {"err":["A","B"]} it returns "A". An empty "err" array or a non-array value throws
    * JSONException, which every caller in this class maps to PARSER_EXCEPTION.
    */
   private String checkError(JSONObject json) throws JSONException
   {
      String error = null;
      if (json.has("err"))
      {
         JSONArray errors = json.getJSONArray("err");
         error = errors.getString(0);
      }
      return error;
   }
}
