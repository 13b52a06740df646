/*
 * Declares the BabyBuddy REST endpoints as Retrofit suspend functions. Each record type follows
 * the same pattern: POST to create, GET with limit/offset to list, PATCH with the same write DTO
 * to update, and DELETE to remove. Paths are relative, so they resolve against the Retrofit base
 * URL, whose scheme, host and port BaseUrlInterceptor replaces on each request. Calls that return
 * a DTO throw Retrofit's HttpException on a non-2xx status, which ApiException.from converts.
 * Calls that return Response<Unit> do not throw on such a status, so callers must check the
 * response themselves.
 */
package app.dravato.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit client for the BabyBuddy REST API. */
interface BabyBuddyApi {
    /** Profile of the signed-in user. */
    @GET("profile")
    suspend fun profile(): ProfileDto

    /** Children on the account. */
    @GET("children/")
    suspend fun listChildren(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
    ): PaginatedDto<ChildDto>

    /**
     * Retrofit's converter serializes the body, and a 2xx reply is parsed into FeedingDto. A 400
     * from the server arrives as HttpException, and ApiException.from can pull per-field errors
     * out of its body. patchFeeding sends the same FeedingWriteDto type.
     */
    @POST("feedings/")
    suspend fun createFeeding(@Body body: FeedingWriteDto): FeedingDto

    /**
     * Works the same way as createFeeding. The trailing slash is part of the path and is sent
     * exactly as written, unlike "profile", which has none.
     */
    @POST("changes/")
    suspend fun createChange(@Body body: ChangeWriteDto): ChangeDto

    /** Manual-entry write of a sleep log. */
    @POST("sleep/")
    suspend fun createSleep(@Body body: SleepWriteDto): SleepDto

    /** Manual-entry write of a tummy time log. */
    @POST("tummy-times/")
    suspend fun createTummyTime(@Body body: TummyTimeWriteDto): TummyTimeDto

    /** Manual-entry write of a pumping log. */
    @POST("pumping/")
    suspend fun createPumping(@Body body: PumpingWriteDto): PumpingDto

    /** Manual-entry write of a note. */
    @POST("notes/")
    suspend fun createNote(@Body body: NoteWriteDto): NoteDto

    /**
     * Retrofit leaves a null query parameter out of the URL entirely. For example,
     * listFeedings(limit = 20, child = 3) requests feedings/?limit=20&child=3. The ordering value
     * is sent verbatim for the server to interpret.
     */
    @GET("feedings/")
    suspend fun listFeedings(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<FeedingDto>

    /**
     * Same parameters and paging as listFeedings. With a page size of 20, the third page is limit
     * = 20, offset = 40.
     */
    @GET("changes/")
    suspend fun listChanges(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<ChangeDto>

    /**
     * The path is the singular "sleep/", which matches createSleep, patchSleep and deleteSleep.
     */
    @GET("sleep/")
    suspend fun listSleep(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<SleepDto>

    /**
     * The parameters are in the same order as the other list calls, but listTimers puts child
     * first. A positional call like listTimers(1, 20) therefore means child 1 and limit 20, so
     * pass arguments by name.
     */
    @GET("tummy-times/")
    suspend fun listTummyTimes(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<TummyTimeDto>

    /** Read a child's timers. Pagination parameters are optional; null leaves them off the request. */
    @GET("timers/")
    suspend fun listTimers(
        @Query("child") child: Long? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
    ): PaginatedDto<TimerDto>

    /** Start a timer. */
    @POST("timers/")
    suspend fun createTimer(@Body body: TimerWriteDto): TimerDto

    /** Restart an existing timer. */
    @PATCH("timers/{id}/restart/")
    suspend fun restartTimer(@Path("id") id: Long): TimerDto

    /** Delete a timer. */
    @DELETE("timers/{id}/")
    suspend fun deleteTimer(@Path("id") id: Long): Response<Unit>

    /** Partial update of a single timer. */
    @PATCH("timers/{id}/")
    suspend fun patchTimer(
        @Path("id") id: Long,
        @Body body: TimerWriteDto,
    ): TimerDto

    /** Partial update of a single feeding. */
    @PATCH("feedings/{id}/")
    suspend fun patchFeeding(
        @Path("id") id: Long,
        @Body body: FeedingWriteDto,
    ): FeedingDto

    /** Partial update of a single change. */
    @PATCH("changes/{id}/")
    suspend fun patchChange(
        @Path("id") id: Long,
        @Body body: ChangeWriteDto,
    ): ChangeDto

    /** Partial update of a single sleep log. */
    @PATCH("sleep/{id}/")
    suspend fun patchSleep(
        @Path("id") id: Long,
        @Body body: SleepWriteDto,
    ): SleepDto

    /** Partial update of a single tummy-time log. */
    @PATCH("tummy-times/{id}/")
    suspend fun patchTummyTime(
        @Path("id") id: Long,
        @Body body: TummyTimeWriteDto,
    ): TummyTimeDto

    /** Delete a single feeding. The body is not read, hence Response<Unit>. */
    @DELETE("feedings/{id}/")
    suspend fun deleteFeeding(@Path("id") id: Long): Response<Unit>

    /** Delete a single change. */
    @DELETE("changes/{id}/")
    suspend fun deleteChange(@Path("id") id: Long): Response<Unit>

    /** Delete a single sleep log. */
    @DELETE("sleep/{id}/")
    suspend fun deleteSleep(@Path("id") id: Long): Response<Unit>

    /** Delete a single tummy-time log. */
    @DELETE("tummy-times/{id}/")
    suspend fun deleteTummyTime(@Path("id") id: Long): Response<Unit>

    /** Read a child's pumping logs. */
    @GET("pumping/")
    suspend fun listPumping(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<PumpingDto>

    /** Partial update of a single pumping log. */
    @PATCH("pumping/{id}/")
    suspend fun patchPumping(
        @Path("id") id: Long,
        @Body body: PumpingWriteDto,
    ): PumpingDto

    /** Delete a single pumping log. */
    @DELETE("pumping/{id}/")
    suspend fun deletePumping(@Path("id") id: Long): Response<Unit>

    /** Read notes, optionally filtered by child. */
    @GET("notes/")
    suspend fun listNotes(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("child") child: Long? = null,
        @Query("ordering") ordering: String? = null,
    ): PaginatedDto<NoteDto>

    /** Partial update of a single note. */
    @PATCH("notes/{id}/")
    suspend fun patchNote(
        @Path("id") id: Long,
        @Body body: NoteWriteDto,
    ): NoteDto

    /** Delete a single note. */
    @DELETE("notes/{id}/")
    suspend fun deleteNote(@Path("id") id: Long): Response<Unit>
}
